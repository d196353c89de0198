package amadeus.biz.replication.impl;

import amadeus.biz.replication.FullReplicationManager;
import amadeus.biz.replication.ReplicationManager;
import amadeus.branch.article.Colour;
import amadeus.common.ApplicationContext;
import amadeus.common.impl.MasterDataManagerImpl;
import amadeus.i18n.impl.I18nManagerImpl;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import amadeus.branch.article.SortOrder;
import amadeus.branch.article.impl.SortOrderSequenceManagerImpl;
import amadeus.branch.documents.VirtualDocument;
import amadeus.branch.documents.types.DocumentType;
import java.util.Arrays;
import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.impl.PriceLevelSequenceManagerImpl;
import java.util.Objects;
import amadeus.branch.FinanceCategoryType;
import amadeus.branch.FinancialServiceProviderType;
import amadeus.authentication.GlobalUser;
import amadeus.authentication.impl.AuthenticationManagerImpl;
import amadeus.authentication.impl.GlobalUserImpl;
import amadeus.permissions.User;
import amadeus.permissions.dao.UserDao;
import amadeus.branch.article.SalesArticleType;
import amadeus.branch.article.dao.SalesArticleDao;
import amadeus.common.exceptions.AmadeusConfigurationException;
import amadeus.biz.timer.impl.AmadeusTimerImpl;
import amadeus.biz.timer.recurrences.Recurrence;
import amadeus.biz.timer.recurrences.impl.RecurrenceManagerImpl;
import java.sql.Timestamp;
import java.util.Date;
import amadeus.biz.push.impl.Base64;
import amadeus.biz.timer.TimeRule;
import amadeus.biz.timer.impl.TimeRuleManagerImpl;
import amadeus.biz.timer.recurrences.impl.AbstractRecurrenceImpl;
import amadeus.tools.MathImpl;
import java.math.BigDecimal;
import amadeus.biz.interpreter.impl.finance.voucher.impl.VoucherLocalSPImpl;
import amadeus.branch.Debitor;
import amadeus.branch.FinancialServiceProvider;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.dao.DebitorDao;
import amadeus.branch.dao.FinancialServiceProviderDao;
import amadeus.branch.dao.VoucherLocalDao;
import amadeus.branch.voucher.VoucherType;
import amadeus.branch.voucher.impl.VoucherLocalImpl;
import amadeus.crm.definitions.Country;
import java.text.NumberFormat;
import java.util.Locale;

public final class FullReplicationManagerImpl implements FullReplicationManager {

    private static final ReplicationManager INSTANCE = new FullReplicationManagerImpl();

    private FullReplicationManagerImpl() {

    }

    public static ReplicationManager getInstance() {
        return INSTANCE;
    }
    
 
    @Override
    public List<List<Object>> getOrganization(final ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
        final List<List<Object>> organization = new ArrayList<List<Object>>();
        objects.put("organization", organization);
        
        final List<Object> orgItem = new ArrayList<Object>();
        organization.add(orgItem);
        orgItem.add(String.valueOf(appctx.getOrganization().getNumber()));
        orgItem.add(StringUtils.trimToEmpty(appctx.getOrganization().getName()));
        orgItem.add(StringUtils.trimToEmpty(appctx.getOrganization().getDescription()));    
        orgItem.add(StringUtils.trimToEmpty(appctx.getOrganization().getImage()));
        orgItem.add(StringUtils.trimToEmpty(appctx.getOrganization().getName1()));
        orgItem.add(StringUtils.trimToEmpty(appctx.getOrganization().getName2()));
        orgItem.add(StringUtils.trimToEmpty(appctx.getOrganization().getStreet1()));
        orgItem.add(StringUtils.trimToEmpty(appctx.getOrganization().getStreet2()));
        orgItem.add(StringUtils.trimToEmpty(appctx.getOrganization().getZipCode()));
        orgItem.add(StringUtils.trimToEmpty(appctx.getOrganization().getTown()));
        orgItem.add(StringUtils.trimToEmpty(appctx.getOrganization().getCountry()));
        orgItem.add(StringUtils.trimToEmpty(appctx.getOrganization().getEmail()));
        orgItem.add(appctx.getOrganization().getExpireDate() != null ? appctx.getOrganization().getExpireDate() : null);
        orgItem.add(appctx.getOrganization().getBusinessDate() != null ? appctx.getOrganization().getBusinessDate() : null);
        orgItem.add(String.valueOf(appctx.getOrganization().getZCount()));
        orgItem.add(String.valueOf(appctx.getOrganization().getUstId()));
        orgItem.add(I18nManagerImpl.getInstance().getMainCurrency(appctx).toString());
        orgItem.add(I18nManagerImpl.getInstance().getMainLanguage(appctx).toString());
        orgItem.add(MasterDataManagerImpl.getInstance().getMasterDataValue(appctx, "LICENCESTATUS"));
        orgItem.add(MasterDataManagerImpl.getInstance().getMasterDataValue(appctx, "LICENCEINFO"));
                  
        return organization;        
    }

    @Override
    public List<List<Object>> getMecGroupOverview(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
        return getMecGroupOverview(appctx, objects, null, null);
    }
    @Override
    public List<List<Object>> getMecGroupOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
        final List<List<Object>> items = new ArrayList<List<Object>>();
        objects.put("mecgroups.overview", items);
        
        String rangeClause = buildRangeClause(range, "mecgroups");
        String queryClause = buildQueryClause(query, "mecgroups");
                
        final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT mecgroups.number, mecgroups.name, mecgroups.is_active, mecgroups.colour FROM MecCodeGroups mecgroups WHERE (mecgroups.id <> 0) AND (mecgroups.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + StringUtils.trimToEmpty(queryClause) + "ORDER BY mecgroups.number ASC;");
        for (List<Object> row : data) {
            final List<Object> item = new ArrayList<Object>();
            items.add(item);
            item.add(String.valueOf(row.get(0)));
            item.add(StringUtils.trimToEmpty((String)row.get(1)));
            item.add(getBoolean(appctx, row, 2));
            item.add(StringUtils.trimToEmpty((String)row.get(3)));
        }

        return items;        
    }

    @Override
    public List<List<Object>> getMecGroups(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
        return getMecGroups(appctx, objects, null, null);
    }
    @Override
    public List<List<Object>> getMecGroups(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
        final List<List<Object>> mecgroups = new ArrayList<List<Object>>();
        objects.put("mecgroups", mecgroups);
        
        String rangeClause = buildRangeClause(range, "mecgroups");
        String queryClause = buildQueryClause(query, "mecgroups");
                
        final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT mecgroups.number, mecgroups.name, mecgroups.is_active, mecgroups.description, mecgroups.image, mecgroups.colour FROM MecCodeGroups mecgroups WHERE (mecgroups.id <> 0) AND (mecgroups.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " ORDER BY mecgroups.number ASC;");
        for (List<Object> row : data) {
            final List<Object> mecgroup = new ArrayList<Object>();
            mecgroups.add(mecgroup);
            mecgroup.add(String.valueOf(row.get(0)));
            mecgroup.add("");
            mecgroup.add(StringUtils.trimToEmpty((String)row.get(1)));
            mecgroup.add(getBoolean(appctx, row, 2));
            mecgroup.add(StringUtils.trimToEmpty((String)row.get(3)));
            mecgroup.add(StringUtils.trimToEmpty((String)row.get(4)));
            mecgroup.add(StringUtils.trimToEmpty((String)row.get(5)));        
        }

        return mecgroups;        
    }

    @Override
    public List<String> setMecGroups(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
        List<String> response = new ArrayList<String>();
        List<List<Object>> items = objects.get("mecgroups");
        
        // Ensure the reserved (system use) MecGroup 0 always exists.
        List<List<Object>> zero = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM MecCodeGroups WHERE id = 0" + " AND organization_id = " + appctx.getOrganizationId() + ";");
        if (zero.isEmpty()) {
          appctx.getPersistencySession().executeJdbcCommand("INSERT INTO MecCodeGroups (organization_id, number, name) VALUES (" + appctx.getOrganizationId() + ", " + 0 + ", 'Keine Zuordnung');");
          // force the reserved id 0 onto the inserted row
          appctx.getPersistencySession().executeJdbcCommand("UPDATE MecCodeGroups SET id=0 WHERE number=0;");
        }
        
        if (items == null)
            return response; // nothing to do
                		
        // Parse items, compare to DB state
        int[] idxMap = null;    // index matching columns in item to columns in DB
        for (List<Object> item : items) {
            
          if (idxMap == null) { // first row is the header; use a fixed column mapping
              idxMap = new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };
              continue;
          }
            
          try {
            Integer number = getInt(item.get(idxMap[0]));
            List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM MecCodeGroups WHERE number = " + number + " AND organization_id = " + appctx.getOrganizationId() + ";");
            boolean isInsert = idList.isEmpty();
            Integer id = isInsert ? null : (Integer)idList.get(0).get(0);
            
            Integer newNumber = getInt(item.get(idxMap[1]));
            String name = getString(item.get(idxMap[2]));
            boolean isActive = "Y".equalsIgnoreCase(String.valueOf(item.get(idxMap[3])));
            String description = getString(item.get(idxMap[4]));
            String image = getString(item.get(idxMap[5]));
            Colour colour;
            try {
            	colour = Colour.valueOf(String.valueOf(item.get(idxMap[6])));
            } catch (final Exception e) {
            	colour = Colour.NOTSET;
            }
            
            if (id != null && id == 0) {
            	response.add("MecGroup \"" + name + "\" (" + number + ") failed: Object (id=0) is reserved for system use.");
            	continue;
            }
                         
            if (isInsert) {
            	final String insert = "INSERT INTO MecCodeGroups " +
            			"(organization_id, number, name, is_active"+
            			(description != null ? ", description" : "") +
            			(image != null ? ", image" : "") +
            			", colour) " +
                        "VALUES("+
                        appctx.getOrganizationId()+", "+
                        number+", '"+
                        StringEscapeUtils.escapeSql(name) + "', '"+
                        (isActive ? "Y" : "N") + "'" +
                        (description != null ? ", "+ makeSqlString(getString(item.get(idxMap[4]))) : "") +
                        (image != null ? ", "+ makeSqlString(getString(item.get(idxMap[5]))) : "") +
                        ", '" + colour.toString() + "'" + ");";            	            			            	
            	            	
            	appctx.getPersistencySession().executeJdbcCommand(insert);
                
                continue;
            }
            
            // Update existing
            final String update =
                  "UPDATE MecCodeGroups SET version = version + 1, number = "+(newNumber != null ? newNumber : number)+", name = '"+StringEscapeUtils.escapeSql(name)+"', is_active = '"+(isActive ? "Y" : "N")+"'" +
                  (description != null ? ", description="+makeSqlString(getString(item.get(idxMap[4]))) : "")+
                  (image != null ?", image="+makeSqlString(getString(item.get(idxMap[5]))) : "")+
                  ", colour = '"+colour.toString()+"'"+
                  " WHERE id = " + id + " AND organization_id = " + appctx.getOrganizationId() + ";";

            appctx.getPersistencySession().executeJdbcCommand(update);
          }
          catch (Exception exc) {
              exc.printStackTrace();
              response.add("MecGroup \"" + item.get(idxMap[2]) + "\" (" +
                  StringUtils.substringBefore(String.valueOf(item.get(idxMap[0])).replace(',', '.'), ".") + ") failed: " +
                  (exc.getCause() == null ? exc.getMessage() : exc.getCause().getMessage()));
            }
        }

        return response;        
    }
  
    @Override
    public List<List<Object>> getMecCodeOverview(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
        return getMecCodeOverview(appctx, objects, null, null);
    }
    @Override
    public List<List<Object>> getMecCodeOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
        final List<List<Object>> items = new ArrayList<List<Object>>();
        objects.put("meccodes.overview", items);
        
        String rangeClause = buildRangeClause(range, "meccodes");
        String queryClause = buildQueryClause(query, "meccodes");
                
        final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT meccodes.number, meccodes.name, meccodes.is_active, meccodes.colour FROM MecCodes meccodes WHERE (meccodes.id <> 0) AND (meccodes.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " ORDER BY meccodes.number ASC;");
        for (List<Object> row : data) {
            final List<Object> item = new ArrayList<Object>();
            items.add(item);
            item.add(String.valueOf(row.get(0)));
            item.add(StringUtils.trimToEmpty((String)row.get(1)));
            item.add(getBoolean(appctx, row, 2));
            item.add(StringUtils.trimToEmpty((String)row.get(3)));
               
            
        }

        return items;        
    }
    
    @Override
    public List<List<Object>> getMecCodes(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
        return getMecCodes(appctx, objects, null, null);
    }
    @Override
    public List<List<Object>> getMecCodes(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
        final List<List<Object>> meccodes = new ArrayList<List<Object>>();
        objects.put("meccodes", meccodes);
        
        String rangeClause = buildRangeClause(range, "meccodes");
        String queryClause = buildQueryClause(query, "meccodes");
                
        final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT meccodes.number, meccodes.name, meccodes.is_active, meccodes.description, meccodes.image, meccodes.visible, meccodegroups.number, meccodes.colour FROM MecCodes meccodes JOIN MecCodeGroups meccodegroups ON (meccodes.meccodegroup_id = meccodegroups.id) AND (meccodes.organization_id = meccodegroups.organization_id) WHERE (meccodes.id <> 0) AND (meccodes.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " ORDER BY meccodes.number ASC;");
        for (List<Object> row : data) {
            final List<Object> meccode = new ArrayList<Object>();
            meccodes.add(meccode);
            meccode.add(String.valueOf(row.get(0)));
            meccode.add("");
            meccode.add(StringUtils.trimToEmpty((String)row.get(1)));
            meccode.add(getBoolean(appctx, row, 2));
            meccode.add(StringUtils.trimToEmpty((String)row.get(3)));
            meccode.add(StringUtils.trimToEmpty((String)row.get(4)));
            meccode.add(getBoolean(appctx, row, 5));
            meccode.add(String.valueOf(row.get(6)));
            meccode.add(StringUtils.trimToEmpty((String)row.get(7)));
        }

        return meccodes;        
    }

    @Override
    public List<String> setMecCodes(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
        List<String> response = new ArrayList<String>();
        List<List<Object>> items = objects.get("meccodes");
        
        // Ensure the reserved (system use) MecCode 0 always exists.
        List<List<Object>> zero = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM MecCodes WHERE id = 0" + " AND organization_id = " + appctx.getOrganizationId() + ";");
        if (zero.isEmpty()) {
          appctx.getPersistencySession().executeJdbcCommand("INSERT INTO MecCodes (organization_id, number, name) VALUES (" + appctx.getOrganizationId() + ", " + 0 + ", 'Keine Zuordnung');");
          // force the reserved id 0 onto the inserted row
          appctx.getPersistencySession().executeJdbcCommand("UPDATE MecCodes SET id=0 WHERE number=0;");
        }
        
        if (items == null)
            return response; // nothing to do
                		
        // Parse items, compare to DB state
        int[] idxMap = null;    // index matching columns in item to columns in DB
        for (List<Object> item : items) {
          if (idxMap == null) { // first row is the header; use a fixed column mapping
            idxMap = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
            continue;
          }
            
          try {
            Integer number = getInt(item.get(idxMap[0]));
            List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM MecCodes WHERE number = " + number + " AND organization_id = " + appctx.getOrganizationId() + ";");
            boolean isInsert = idList.isEmpty();
            Integer id = isInsert ? null : (Integer)idList.get(0).get(0);
            
            Integer newNumber = getInt(item.get(idxMap[1]));
            String name = getString(item.get(idxMap[2]));
            boolean isActive = "Y".equalsIgnoreCase(String.valueOf(item.get(idxMap[3])));
            String description = getString(item.get(idxMap[4]));
            String image = getString(item.get(idxMap[5]));
            boolean isVisible = "Y".equalsIgnoreCase(String.valueOf(item.get(idxMap[6])));
            Colour colour;
            try {
            	colour = Colour.valueOf(String.valueOf(item.get(idxMap[8])));
            } catch (final Exception e) {
            	colour = Colour.NOTSET;
            }
            
            if (id != null && id == 0) {
            	response.add("MecCode \"" + name + "\" (" + number + ") failed: Object (id=0) is reserved for system use.");
            	continue;
            }
           
            Integer groupNumber = getInt(item.get(idxMap[7]));
            // resolve the linked MecGroup by its number
            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM MecCodeGroups WHERE number = " + groupNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
            Integer groupId = idList.isEmpty() ? null : (Integer)idList.get(0).get(0);
            if (groupId == null) {
                response.add("MecCode \"" + name + "\" (" + number + ") failed: Invalid MecGroup number " + item.get(idxMap[7]) + ".");
                continue;
            }
            
            if (isInsert) {
            	appctx.getPersistencySession().executeJdbcCommand("INSERT INTO MecCodes "+
                		"(organization_id, number, name, is_active"+
                		(description != null ? ", description" : "")+
                		(image != null ? ", image" : "") + 
                		", visible, meccodegroup_id, colour) "+ 
                		"VALUES("+appctx.getOrganizationId()+", "+
                		number+", '"+
                		StringEscapeUtils.escapeSql(name)+"', '"+
                		(isActive ? "Y" : "N")+"'"+
                		(description != null ? ", "+makeSqlString(getString(item.get(idxMap[4]))) : "")+
                		(image != null ? ", "+makeSqlString(getString(item.get(idxMap[5]))) : "") + 
                		", '"+(isVisible ? "Y" : "N")+"', "+groupId+", '" + colour.toString() + "'" + ");");            	
                
                continue;
            }
          
            // Update existing
            appctx.getPersistencySession().executeJdbcCommand("UPDATE MecCodes SET version = version + 1, number = "+(newNumber != null ? newNumber : number)+", name = '"+StringEscapeUtils.escapeSql(name)+"', is_active = '"+(isActive ? "Y" : "N")+"'"+
                (description != null ? ", description="+makeSqlString(getString(item.get(idxMap[4]))) : "")+
                (image != null ? ", image="+makeSqlString(getString(item.get(idxMap[5]))) : "") + 
                ", visible = '"+(isVisible ? "Y" : "N")+"', meccodegroup_id = "+groupId+", colour = '" + colour.toString() + "'" + " WHERE id = " + id + " AND organization_id = " + appctx.getOrganizationId()+";");
            
          }
          catch (Exception exc) {
            exc.printStackTrace();
            response.add("MecCode \"" + item.get(idxMap[2]) + "\" (" +
                StringUtils.substringBefore(String.valueOf(item.get(idxMap[0])).replace(',', '.'), ".") + ") failed: " +
                (exc.getCause() == null ? exc.getMessage() : exc.getCause().getMessage()));
          }
        }

        return response;        
    }
    
    @Override
    public List<List<Object>> getGrossCategoryOverview(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
        return getGrossCategoryOverview(appctx, objects, null, null);
    }
    @Override
    public List<List<Object>> getGrossCategoryOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
        final List<List<Object>> items = new ArrayList<List<Object>>();
        objects.put("grosscategories.overview", items);
        
        String rangeClause = buildRangeClause(range, "grosscategories");
        String queryClause = buildQueryClause(query, "grosscategories");
                
        final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT grosscategories.number, grosscategories.name, grosscategories.is_active FROM GrossCategories grosscategories WHERE (grosscategories.id <> 0) AND (grosscategories.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " ORDER BY grosscategories.number ASC;");
        for (List<Object> row : data) {
            final List<Object> item = new ArrayList<Object>();
            items.add(item);
            item.add(String.valueOf(row.get(0)));
            item.add(StringUtils.trimToEmpty((String)row.get(1)));
            item.add(getBoolean(appctx, row, 2));
            
        }

        return items;        
    }
    
    @Override
    public List<List<Object>> getGrossCategories(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
        return getGrossCategories(appctx, objects, null, null);
    }
    @Override
    public List<List<Object>> getGrossCategories(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
        final List<List<Object>> grosscategories = new ArrayList<List<Object>>();
        objects.put("grosscategories", grosscategories);
        
        String rangeClause = buildRangeClause(range, "grosscategories");
        String queryClause = buildQueryClause(query, "grosscategories");
                
        final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT grosscategories.number, grosscategories.name, grosscategories.is_active, grosscategories.description, grosscategories.image FROM GrossCategories grosscategories WHERE (grosscategories.id <> 0) AND (grosscategories.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " ORDER BY grosscategories.number ASC;");
        for (List<Object> row : data) {
            final List<Object> grosscategory = new ArrayList<Object>();
            grosscategories.add(grosscategory);
            grosscategory.add(String.valueOf(row.get(0)));
            grosscategory.add("");
            grosscategory.add(StringUtils.trimToEmpty((String)row.get(1)));
            grosscategory.add(getBoolean(appctx, row, 2));
            grosscategory.add(StringUtils.trimToEmpty((String)row.get(3)));
            grosscategory.add(StringUtils.trimToEmpty((String)row.get(4)));        }

        return grosscategories;        
    }




	@Override
	public List<String> setGrossCategories(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		List<String> response = new ArrayList<String>();
		int[] idxMap = null;
		List<List<Object>> items = objects.get("grosscategories");
		List<List<Object>> zero = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM GrossCategories WHERE id = 0 AND organization_id = " + appctx.getOrganizationId() + ";");

		if (zero.isEmpty()) {
			appctx.getPersistencySession().executeJdbcCommand("INSERT INTO GrossCategories (organization_id, number, name) VALUES (" + appctx.getOrganizationId() + ", 0, 'Keine Zuordnung');");
			appctx.getPersistencySession().executeJdbcCommand("UPDATE GrossCategories SET id=0 WHERE number=0;");
		}

		if (items == null) return response;

		for (List<Object> item : items) {
			// the first row is the header row
			if (idxMap == null) {
				idxMap = new int[] { 0, 1, 2, 3, 4, 5 };
			} else {
				try {
					Integer number = getInt(item.get(idxMap[0]));
					List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM GrossCategories WHERE number = " + number + " AND organization_id = " + appctx.getOrganizationId() + ";");
					boolean isInsert = idList.isEmpty();
					Integer id = isInsert ? null : (Integer) idList.get(0).get(0);
					Integer newNumber = getInt(item.get(idxMap[1]));
					String name = getString(item.get(idxMap[2]));
					boolean isActive = "Y".equalsIgnoreCase(String.valueOf(item.get(idxMap[3])));
					String description = getString(item.get(idxMap[4]));
					String image = getString(item.get(idxMap[5]));

					if (id != null && id == 0) {
						response.add("GrossCategory \"" + name + "\" (" + number + ") failed: Object (id=0) is reserved for system use.");
					} else {
						if (isInsert) {
							appctx.getPersistencySession().executeJdbcCommand("INSERT INTO GrossCategories (organization_id, number, name, is_active" + (description != null ? ", description" : "") + (image != null ? ", image" : "") + ") VALUES(" + appctx.getOrganizationId() + ", " + number + ", '" + StringEscapeUtils.escapeSql(name) + "', '" + (isActive ? "Y" : "N") + "'" + (description != null ? ", " + makeSqlString(getString(item.get(idxMap[4]))) : "") + (image != null ? ", " + makeSqlString(getString(item.get(idxMap[5]))) : "") + ");");
						} else {
							appctx.getPersistencySession().executeJdbcCommand("UPDATE GrossCategories SET version = version + 1, number = " + (newNumber != null ? newNumber : number) + ", name = '" + StringEscapeUtils.escapeSql(name) + "', is_active = '" + (isActive ? "Y" : "N") + "'" + (description != null ? ", description=" + makeSqlString(getString(item.get(idxMap[4]))) : "") + (image != null ? ", image=" + makeSqlString(getString(item.get(idxMap[5]))) : "") + " WHERE id = " + id + " AND organization_id = " + appctx.getOrganizationId() + ";");
						}
					}


				} catch (Exception exc) {
					response.add("GrossCategory \"" + item.get(idxMap[2]) + "\" (" + StringUtils.substringBefore(String.valueOf(item.get(idxMap[0])).replace(',', '.'), ".") + ") failed: " + (exc.getCause() == null ? exc.getMessage() : exc.getCause().getMessage()));
				}
			}
		}

		return response;
	}


	@Override
	public List<List<Object>> getCategoryOverview(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		return getCategoryOverview(appctx, objects, null, null);
	}


	@Override
	public List<List<Object>> getCategoryOverview(ApplicationContext appctx, Map<String, List<List<Object>>> objects, String range, String query) {
		List<List<Object>> items = new ArrayList<List<Object>>();
		objects.put("categories.overview", items);

		final String rangeClause = buildRangeClause(range, "categories");
		final String queryClause = buildQueryClause(query, "categories");

		List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT categories.number, categories.name, categories.is_active FROM Categories categories WHERE (categories.id <> 0) AND (categories.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " ORDER BY categories.number ASC;");

		for (List<Object> row : data) {
			List<Object> item = new ArrayList<Object>();
			items.add(item);

			item.add(String.valueOf(row.get(0)));
			item.add(StringUtils.trimToEmpty((String) row.get(1)));
			item.add(getBoolean(appctx, row, 2));
		}

		return items;
	}


	@Override
	public List<List<Object>> getCategories(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		return getCategories(appctx, objects, null, null);
	}


	@Override
	public List<List<Object>> getCategories(ApplicationContext appctx, Map<String, List<List<Object>>> objects, String range, String query) {
		List<List<Object>> categories = new ArrayList<List<Object>>();
		objects.put("categories", categories);

		final String rangeClause = buildRangeClause(range, "categories");
		final String queryClause = buildQueryClause(query, "categories");

		List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT categories.number, categories.name, categories.is_active, categories.description, categories.image, grosscategories.number FROM Categories categories JOIN GrossCategories grosscategories ON (categories.grosscategory_id = grosscategories.id) AND (categories.organization_id = grosscategories.organization_id) WHERE (categories.id <> 0) AND (categories.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " ORDER BY categories.number ASC;");		
		
		for (List<Object> row : data) {
			List<Object> category = new ArrayList<Object>();
			categories.add(category);

			category.add(String.valueOf(row.get(0)));
			category.add("");
			category.add(StringUtils.trimToEmpty((String) row.get(1)));
			category.add(getBoolean(appctx, row, 2));
			category.add(StringUtils.trimToEmpty((String) row.get(3)));
			category.add(StringUtils.trimToEmpty( (String) row.get(4)));
			category.add(String.valueOf(row.get(5)));
		}

		return categories;
	}


	@Override
	public List<String> setCategories(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		List<String> response = new ArrayList<String>();
		int[] idxMap = null;
		List<List<Object>> items = objects.get("categories");
		List<List<Object>> zero = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Categories WHERE id = 0 AND organization_id = " + appctx.getOrganizationId() + ";");

		if (zero.isEmpty()) {
			appctx.getPersistencySession().executeJdbcCommand("INSERT INTO Categories (organization_id, number, name) VALUES (" + appctx.getOrganizationId() + ", 0, 'Keine Zuordnung');");
			appctx.getPersistencySession().executeJdbcCommand("UPDATE Categories SET id=0 WHERE number=0;");
		}

		if (items == null) return response;

		for (List<Object> item : items) {
			// the first row is the header row
			if (idxMap == null) {
				idxMap = new int[] { 0, 1, 2, 3, 4, 5, 6 };
			} else {
				try {
					Integer number = getInt(item.get(idxMap[0]));
					List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Categories WHERE number = " + number + " AND organization_id = " + appctx.getOrganizationId() + ";");
					boolean isInsert = idList.isEmpty();
					Integer id = isInsert ? null : (Integer) idList.get(0).get(0);
					Integer newNumber = getInt(item.get(idxMap[1]));
					String name = getString(item.get(idxMap[2]));
					boolean isActive = "Y".equalsIgnoreCase(String.valueOf(item.get(idxMap[3])));
					String description = getString(item.get(idxMap[4]));
					String image = getString(item.get(idxMap[5]));

					if (id != null && id == 0) {
						response.add("Category \"" + name + "\" (" + number + ") failed: Object (id=0) is reserved for system use.");
					} else {
						Integer gcatNumber = getInt(item.get(idxMap[6]));
						idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM GrossCategories WHERE number = " + gcatNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
						Integer gcatId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

						if (gcatId == null) {
							response.add("Category \"" + name + "\" (" + number + ") failed: Invalid GrossCategory number.");
						} else {
							if (isInsert) {
								appctx.getPersistencySession().executeJdbcCommand("INSERT INTO Categories (organization_id, number, name, is_active" + (description != null ? ", description" : "") + (image != null ? ", image" : "") + ", grosscategory_id) VALUES(" + appctx.getOrganizationId() + ", " + number + ", '" + StringEscapeUtils.escapeSql(name) + "', '" + (isActive ? "Y" : "N") + "'" + (description != null ? ", " + makeSqlString(getString(item.get(idxMap[4]))) : "") + (image != null ? ", " + makeSqlString(getString(item.get(idxMap[5]))) : "") + ", " + gcatId + ");");
							} else {
								appctx.getPersistencySession().executeJdbcCommand("UPDATE Categories SET version = version + 1, number = " + (newNumber != null ? newNumber : number) + ", name = '" + StringEscapeUtils.escapeSql(name) + "', is_active = '" + (isActive ? "Y" : "N") + "'" + (description != null ? ", description=" + makeSqlString(getString(item.get(idxMap[4]))) : "") + (image != null ? ", image=" + makeSqlString(getString(item.get(idxMap[5]))) : "") + ", grosscategory_id = " + gcatId + " WHERE id = " + id + " AND organization_id = " + appctx.getOrganizationId() + ";");
							}
						}
					}

				} catch (Exception exc) {
					exc.printStackTrace();
					response.add("Category \"" + item.get(idxMap[2]) + "\" (" + StringUtils.substringBefore(String.valueOf(item.get(idxMap[0])).replace(',', '.'), ".") + ") failed: " + (exc.getCause() == null ? exc.getMessage() : exc.getCause().getMessage()));
				}
			}
		}

		return response;
	}


	@Override
	public List<List<Object>> getDetailCategoryOverview(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		return getDetailCategoryOverview(appctx, objects, null, null);
	}


	@Override
	public List<List<Object>> getDetailCategoryOverview(ApplicationContext appctx, Map<String, List<List<Object>>> objects, String range, String query) {
		List<List<Object>> items = new ArrayList<List<Object>>();
		objects.put("detailcategories.overview", items);

		final String rangeClause = buildRangeClause(range, "detailcategories");
		final String queryClause = buildQueryClause(query, "detailcategories");

		List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT detailcategories.number, detailcategories.name, detailcategories.is_active FROM DetailCategories detailcategories WHERE (detailcategories.id <> 0) AND (detailcategories.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " ORDER BY detailcategories.number ASC;");
		for (List<Object> row : data) {
			List<Object> item = new ArrayList<Object>();
			items.add(item);

			item.add(String.valueOf(row.get(0)));
			item.add(StringUtils.trimToEmpty((String) row.get(1)));
			item.add(getBoolean(appctx, row, 2));
		}

		return items;
	}


	@Override
	public List<List<Object>> getDetailCategories(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		return getDetailCategories(appctx, objects, null, null);
	}


	@Override
	public List<List<Object>> getDetailCategories(ApplicationContext appctx, Map<String, List<List<Object>>> objects, String range, String query) {
		List<List<Object>> detailcategories = new ArrayList<List<Object>>();
		objects.put("detailcategories", detailcategories);

		final String rangeClause = buildRangeClause(range, "detailcategories");
		final String queryClause = buildQueryClause(query, "detailcategories");

		List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT detailcategories.number, detailcategories.name, detailcategories.is_active, detailcategories.description, detailcategories.image, categories.number FROM DetailCategories detailcategories JOIN Categories categories ON (detailcategories.category_id = categories.id) AND (detailcategories.organization_id = categories.organization_id) WHERE (detailcategories.id <> 0) AND (detailcategories.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " ORDER BY detailcategories.number ASC;");		
		for (List<Object> row : data) {
			List<Object> detailcategory = new ArrayList<Object>();
			detailcategories.add(detailcategory);

			detailcategory.add(String.valueOf(row.get(0)));
			detailcategory.add("");
			detailcategory.add(StringUtils.trimToEmpty((String) row.get(1)));
			detailcategory.add(getBoolean(appctx, row, 2));
			detailcategory.add(StringUtils.trimToEmpty((String) row.get(3)));
			detailcategory.add(StringUtils.trimToEmpty( (String) row.get(4)));
			detailcategory.add(String.valueOf(row.get(5)));
		}

		return detailcategories;
	}


	@Override
	public List<String> setDetailCategories(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		List<String> response = new ArrayList<String>();
		int[] idxMap = null;
		List<List<Object>> items = objects.get("detailcategories");
		List<List<Object>> zero = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM DetailCategories WHERE id = 0 AND organization_id = " + appctx.getOrganizationId() + ";");

		if (zero.isEmpty()) {
			appctx.getPersistencySession().executeJdbcCommand("INSERT INTO DetailCategories (organization_id, number, name) VALUES (" + appctx.getOrganizationId() + ", 0, 'Keine Zuordnung');");
			appctx.getPersistencySession().executeJdbcCommand("UPDATE DetailCategories SET id=0 WHERE number=0;");
		}

		if (items == null) return response;

		for (List<Object> item : items) {
			// the first row is the header row
			if (idxMap == null) {
				idxMap = new int[] { 0, 1, 2, 3, 4, 5, 6 };
			} else {
				try {
					Integer number = getInt(item.get(idxMap[0]));
					List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM DetailCategories WHERE number = " + number + " AND organization_id = " + appctx.getOrganizationId() + ";");
					boolean isInsert = idList.isEmpty();
					Integer id = isInsert ? null : (Integer) idList.get(0).get(0);
					Integer newNumber = getInt(item.get(idxMap[1]));
					String name = getString(item.get(idxMap[2]));
					boolean isActive = "Y".equalsIgnoreCase(String.valueOf(item.get(idxMap[3])));
					String description = getString(item.get(idxMap[4]));
					String image = getString(item.get(idxMap[5]));

					if (id != null && id == 0) {
						response.add("DetailCategory \"" + name + "\" (" + number + ") failed: Object (id=0) is reserved for system use.");
					} else {
						Integer catNumber = getInt(item.get(idxMap[6]));
						idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Categories WHERE number = " + catNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
						Integer catId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

						if (catId == null) {
							response.add("DetailCategory \"" + name + "\" (" + number + ") failed: Invalid Category number.");
						} else {
							if (isInsert) {
								appctx.getPersistencySession().executeJdbcCommand("INSERT INTO DetailCategories (organization_id, number, name, is_active" + (description != null ? ", description" : "") + (image != null ? ", image" : "") + ", category_id) VALUES(" + appctx.getOrganizationId() + ", " + number + ", '" + StringEscapeUtils.escapeSql(name) + "', '" + (isActive ? "Y" : "N") + "'" + (description != null ? ", " + makeSqlString(getString(item.get(idxMap[4]))) : "") + (image != null ? ", " + makeSqlString(getString(item.get(idxMap[5]))) : "") + ", " + catId + ");");
							} else {
								appctx.getPersistencySession().executeJdbcCommand("UPDATE DetailCategories SET version = version + 1, number = " + (newNumber != null ? newNumber : number) + ", name = '" + StringEscapeUtils.escapeSql(name) + "', is_active = '" + (isActive ? "Y" : "N") + "'" + (description != null ? ", description=" + makeSqlString(getString(item.get(idxMap[4]))) : "") + (image != null ? ", image=" + makeSqlString(getString(item.get(idxMap[5]))) : "") + ", category_id = " + catId + " WHERE id = " + id + " AND organization_id = " + appctx.getOrganizationId() + ";");
							}
						}
					}

				} catch (Exception exc) {
					exc.printStackTrace();
					response.add("DetailCategory \"" + item.get(idxMap[2]) + "\" (" + StringUtils.substringBefore(String.valueOf(item.get(idxMap[0])).replace(',', '.'), ".") + ") failed: " + (exc.getCause() == null ? exc.getMessage() : exc.getCause().getMessage()));
				}
			}
		}

		return response;
	}


	@Override
	public List<List<Object>> getVirtualDocumentOverview(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		return getVirtualDocumentOverview(appctx, objects, null, null);
	}


	@Override
	public List<List<Object>> getVirtualDocumentOverview(ApplicationContext appctx, Map<String, List<List<Object>>> objects, String range, String query) {
		List<List<Object>> items = new ArrayList<List<Object>>();
		objects.put("virtualdocuments.overview", items);

		final String rangeClause = buildRangeClause(range, "virtualdocuments");
		final String queryClause = buildQueryClause(query, "virtualdocuments");

		List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT virtualdocuments.number, virtualdocuments.name, virtualdocuments.is_active, virtualdocuments.document_type FROM VirtualDocuments virtualdocuments WHERE (virtualdocuments.id <> 0) AND (virtualdocuments.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " ORDER BY virtualdocuments.number ASC;");
		for (List<Object> row : data) {
			List<Object> item = new ArrayList<Object>();
			items.add(item);

			item.add(String.valueOf(row.get(0)));
			item.add(StringUtils.trimToEmpty((String) row.get(1)));
			item.add(getBoolean(appctx, row, 2));
			item.add(StringUtils.trimToEmpty((String) row.get(3)));
		}

		return items;
	}


	@Override
	public List<List<Object>> getVirtualDocuments(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		return getVirtualDocuments(appctx, objects, null, null);
	}


	@Override
	public List<List<Object>> getVirtualDocuments(ApplicationContext appctx, Map<String, List<List<Object>>> objects, String range, String query) {
		List<List<Object>> virtdocs = new ArrayList<List<Object>>();
		objects.put("virtualdocuments", virtdocs);

		final String rangeClause = buildRangeClause(range, "virtualdocuments");
		final String queryClause = buildQueryClause(query, "virtualdocuments");

		List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT virtualdocuments.number, virtualdocuments.name, virtualdocuments.is_active, virtualdocuments.description, virtualdocuments.image, virtualdocuments.document_type, virtualdocuments.mapping_location FROM VirtualDocuments virtualdocuments WHERE (virtualdocuments.id <> 0) AND (virtualdocuments.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " ORDER BY virtualdocuments.number ASC;");		
		for (List<Object> row : data) {
			List<Object> virtdoc = new ArrayList<Object>();
			virtdocs.add(virtdoc);

			virtdoc.add(String.valueOf(row.get(0)));
			virtdoc.add("");
			virtdoc.add(StringUtils.trimToEmpty((String) row.get(1)));
			virtdoc.add(getBoolean(appctx, row, 2));
			virtdoc.add(StringUtils.trimToEmpty((String) row.get(3)));
			virtdoc.add(StringUtils.trimToEmpty( (String) row.get(4)));
			virtdoc.add(StringUtils.trimToEmpty( (String) row.get(5)));
			virtdoc.add(StringUtils.trimToEmpty( (String) row.get(6)));
		}

		return virtdocs;
	}




	@Override
	public List<String> setVirtualDocuments(ApplicationContext appctx, Map<String,List<List<Object>>> objects) {
		List<String> response = new ArrayList<String>();
		List<List<Object>> items = objects.get("virtualdocuments");
		List<List<Object>> zero = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM VirtualDocuments WHERE id = 0 AND organization_id = " + appctx.getOrganizationId() + ";");
		if(zero.isEmpty()) {
			appctx.getPersistencySession().executeJdbcCommand("INSERT INTO VirtualDocuments (organization_id, number, name) VALUES (" + appctx.getOrganizationId() + ", 0, 'Keine Zuordnung');");
			appctx.getPersistencySession().executeJdbcCommand("UPDATE VirtualDocuments SET id=0 WHERE number=0;");
		}
		if(items == null) return response;
		int[] idxMap = null;
		for(List<Object> item : items) {
			if(idxMap == null) {
				// first row is a header and is skipped; the columns are mapped by fixed positions
				idxMap = new int[] {0, 1, 2, 3, 4, 5, 6, 7};
			} else {
				try {
					// field "number" decides between insert and update
					Integer number = getInt(item.get(idxMap[0]));
					List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM VirtualDocuments WHERE number = " + number + " AND organization_id = " + appctx.getOrganizationId() + ";");
					boolean isInsert = idList.isEmpty();
					Integer id = isInsert ? null : (Integer)idList.get(0).get(0);
					Integer newNumber = getInt(item.get(idxMap[1]));
					String name = getString(item.get(idxMap[2]));
					boolean isActive = "Y".equalsIgnoreCase(String.valueOf(item.get(idxMap[3])));
					String description = getString(item.get(idxMap[4]));
					String image = getString(item.get(idxMap[5]));
					String docType = getString(item.get(idxMap[6]));
					if(!DocumentType.BON.name().equalsIgnoreCase(docType) && !DocumentType.BILL.name().equalsIgnoreCase(docType) && !DocumentType.REPORT.name().equalsIgnoreCase(docType)) {
						response.add("VirtualDocument \"" + name + "\" (" + number + ") failed: Type " + docType + " is invalid. Only BON, BILL, REPORT are allowed.");
					} else {
						String mappingLocation = getString(item.get(idxMap[7]));
						if(!VirtualDocument.MappingLocation.PROFILE.name().equalsIgnoreCase(mappingLocation) && !VirtualDocument.MappingLocation.TERMINAL.name().equalsIgnoreCase(mappingLocation)) {
							response.add("VirtualDocument \"" + name + "\" (" + number + ") failed: Mapping-Location" + mappingLocation + " is invalid. Only PROFILE, TERMINAL are allowed.");
						} else if(id != null && id.intValue() == 0) {
							response.add("VirtualDocument \"" + name + "\" (" + number + ") failed: Object (id=0) is reserved for system use.");
						} else {
							if(isInsert) {
								appctx.getPersistencySession().executeJdbcCommand("INSERT INTO VirtualDocuments (organization_id, number, name, is_active"
										+ (description != null ? ", description" : "")
										+ (image != null ? ", image" : "")
										+ ", document_type, mapping_location) VALUES("
										+ appctx.getOrganizationId() + ", " + number + ", '" + StringEscapeUtils.escapeSql(name) + "', '" + (isActive ? "Y" : "N") + "'"
										+ (description != null ? ", " + makeSqlString(getString(item.get(idxMap[4]))) : "")
										+ (image != null ? ", " + makeSqlString(getString(item.get(idxMap[5]))) : "")
										+ ", '" + docType + "', '" + mappingLocation + "');");
							} else {
								appctx.getPersistencySession().executeJdbcCommand("UPDATE VirtualDocuments SET version = version + 1, "
										+ "number = " + (newNumber != null ? newNumber : number) + ", "
										+ "name = '" + StringEscapeUtils.escapeSql(name) + "', "
										+ "is_active = '" + (isActive ? "Y" : "N") + "'"
										+ (description != null ? ", description=" + makeSqlString(getString(item.get(idxMap[4]))) : "")
										+ (image != null ? ", image=" + makeSqlString(getString(item.get(idxMap[5]))) : "")
										+ ", document_type = '" + docType.toUpperCase()
										+ "', mapping_location='" + mappingLocation + "' WHERE id = " + id + " AND organization_id = " + appctx.getOrganizationId() + ";");
							}
						}
					}
				} catch(Exception exc) {
					exc.printStackTrace();
					// persistency-specific output -> item is faulty
					response.add("VirtualDocument \"" + String.valueOf(item.get(idxMap[2])) + "\" (" + StringUtils.substringBefore(String.valueOf(item.get(idxMap[0])).replace(',', '.'), ".") + ") failed: " + (exc.getCause() == null ? exc.getMessage() : exc.getCause().getMessage()));
				}
			}
		}
		return response;
	}

	@Override
	public List<List<Object>> getDocumentOverview(final ApplicationContext appctx, final Map<String,List<List<Object>>> objects) {
		return this.getDocumentOverview(appctx, objects, null, null);
	}

	@Override
	public List<List<Object>> getDocumentOverview(final ApplicationContext appctx, final Map<String,List<List<Object>>> objects, final String range, final String query) {
		final List<List<Object>> items = new ArrayList<List<Object>>();
		objects.put("documents.overview", items);
		String rangeClause = buildRangeClause(range, "documents");
		String queryClause = buildQueryClause(query, "documents");
		final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT "
				+ "documents.number, "
				+ "documents.name, "
				+ "documents.is_active, "
				+ "documents.document_type "
				+ "FROM Documents documents WHERE (documents.id <> 0) AND (documents.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " ORDER BY documents.number ASC;");
		for(final List<Object> row : data) {
			final List<Object> item = new ArrayList<Object>();
			items.add(item);
			// field "number" as string
			item.add(String.valueOf(row.get(0)));
			item.add(StringUtils.trimToEmpty((String)row.get(1)));
			item.add(getBoolean(appctx, row, 2));
			item.add(StringUtils.trimToEmpty((String)row.get(3)));
		}
		return items;
	}

	@Override
	public List<List<Object>> getDocuments(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		return this.getDocuments(appctx, objects, null, null);
	}

	@Override
	public List<List<Object>> getDocuments(ApplicationContext appctx, Map<String, List<List<Object>>> objects, String range, String query) {
		final List<List<Object>> documents = new ArrayList<List<Object>>();
		objects.put("documents", documents);
		String rangeClause = buildRangeClause(range, "documents");
		String queryClause = buildQueryClause(query, "documents");
		final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT "
				+ "documents.number, "
				+ "documents.name, "
				+ "documents.is_active, "
				+ "documents.description, "
				+ "documents.image, "
				+ "documents.document_type, "
				+ "documents.drawer, "
				+ "documenttemplates.number, "
				+ "printerdevices.number, "
				+ "documents.printertype_id, "
				+ "financetypes.number, "
				+ "terminals.number, "
				+ "terminals_1.number, "
				+ "documents_1.number, "
				+ "documents_2.number, "
				+ "documents_3.number, "
				+ "documents.bon_type, "
				+ "documents.bill_type, "
				+ "documents.report_type FROM (((((((Documents documents LEFT OUTER JOIN Documents documents_1 ON (documents.organization_id = documents_1.organization_id) AND (documents.copy1_id = documents_1.id)) LEFT OUTER JOIN DocumentTemplates documenttemplates ON (documents.template_id = documenttemplates.id) AND (documents.organization_id = documenttemplates.organization_id)) LEFT OUTER JOIN PrinterDevices printerdevices ON (documents.printer_id = printerdevices.id) AND (documents.organization_id = printerdevices.organization_id)) LEFT OUTER JOIN FinanceTypes financetypes ON (documents.financetype_id = financetypes.id) AND (documents.organization_id = financetypes.organization_id)) LEFT OUTER JOIN Terminals terminals ON (documents.monitor_master_id = terminals.id) AND (documents.organization_id = terminals.organization_id)) LEFT OUTER JOIN Terminals terminals_1 ON (documents.organization_id = terminals_1.organization_id) AND (documents.monitor_slave_id = terminals_1.id)) LEFT OUTER JOIN Documents documents_2 ON (documents.organization_id = documents_2.organization_id) AND (documents.copy2_id = documents_2.id)) LEFT OUTER JOIN Documents documents_3 ON (documents.organization_id = documents_3.organization_id) AND (documents.copy3_id = documents_3.id) WHERE"
				+ " (documents.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) 
				+ " ORDER BY documents.number ASC;");
		for(final List<Object> row : data) {
			final List<Object> doc = new ArrayList<Object>();
			documents.add(doc);
			// field "number" as string
			doc.add(String.valueOf(row.get(0)));
			doc.add("");  // field "identifier" is not needed
			doc.add(StringUtils.trimToEmpty((String)row.get(1)));  // field "name"
			doc.add(getBoolean(appctx, row, 2)); // field "isActive"
			doc.add(StringUtils.trimToEmpty((String)row.get(3)));  // field "description"
			doc.add(StringUtils.trimToEmpty((String)row.get(4)));  // field "image"
			doc.add(StringUtils.trimToEmpty((String)row.get(5)));  // field "documentType"
			doc.add(StringUtils.trimToEmpty(String.valueOf(row.get(6))));  // field "drawer"
			doc.add(StringUtils.trimToEmpty(row.get(7) != null ? String.valueOf(row.get(7)) : null));  // field "documentTemplate" number
			doc.add(StringUtils.trimToEmpty(row.get(8) != null ? String.valueOf(row.get(8)) : null));  // field "printerDevice" number
			Integer printerType = (Integer)row.get(9);
			List<List<Object>> printerTypeNumbers = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number FROM amadeus.PrinterTypes WHERE id = " + printerType + ";");
			if(!printerTypeNumbers.isEmpty()) {
				doc.add(String.valueOf(printerTypeNumbers.get(0).get(0)));  // field "printerType" number
			} else {
				doc.add(null);
			}
			doc.add(StringUtils.trimToEmpty(row.get(10) != null ? String.valueOf(row.get(10)) : null));  // field "financeType" number
			doc.add(StringUtils.trimToEmpty(row.get(11) != null ? String.valueOf(row.get(11)) : null));  // field "monitorMaster" number
			doc.add(StringUtils.trimToEmpty(row.get(12) != null ? String.valueOf(row.get(12)) : null));  // field "monitorSlave" number
			doc.add(StringUtils.trimToEmpty(row.get(13) != null ? String.valueOf(row.get(13)) : null));  // field "copy1" is the number of the associated copy (internally an id)
			doc.add(StringUtils.trimToEmpty(row.get(14) != null ? String.valueOf(row.get(14)) : null));  // field "copy2" is the number of the associated copy (internally an id)
			doc.add(StringUtils.trimToEmpty(row.get(15) != null ? String.valueOf(row.get(15)) : null));  // field "copy3" is the number of the associated copy (internally an id)
			doc.add(StringUtils.trimToEmpty(row.get(16) != null ? String.valueOf(row.get(16)) : null));  // field "bonType"
			doc.add(StringUtils.trimToEmpty(row.get(17) != null ? String.valueOf(row.get(17)) : null));  // field "billType"
			doc.add(StringUtils.trimToEmpty(row.get(18) != null ? String.valueOf(row.get(18)) : null));  // field "reportType"
		}
		return documents;
	}

	@Override
	public List<String> setDocuments(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		return Arrays.asList();
	}

	@Override
	public List<List<Object>> getSortOrderOverview(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		return this.getSortOrderOverview(appctx, objects, null, null);
	}

	@Override
	public List<List<Object>> getSortOrderOverview(ApplicationContext appctx, Map<String, List<List<Object>>> objects, String range, String query) {
		final List<List<Object>> items = new ArrayList<List<Object>>();
		objects.put("sortorders.overview", items);
		String rangeClause = buildRangeClause(range, "sortorders");
		String queryClause = buildQueryClause(query, "sortorders");
		final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT "
				+ "sortorders.number, "
				+ "sortorders.name, "
				+ "sortorders.is_active FROM SortOrders sortorders "
				+ "WHERE (sortorders.id <> 0) AND (sortorders.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) 
				+ StringUtils.trimToEmpty(queryClause) + "ORDER BY sortorders.number ASC;");
		for(final List<Object> row : data) {
			final List<Object> item = new ArrayList<Object>();
			items.add(item);
			item.add(String.valueOf(row.get(0)));  // field "number" as string
			item.add(StringUtils.trimToEmpty((String)row.get(1)));  // field "name"
			item.add(getBoolean(appctx, row, 2));  // field "isActive"
		}
		return items;
	}

	@Override
	public List<List<Object>> getSortOrders(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		return this.getSortOrders(appctx, objects, null, null);
	}

	@Override
	public List<List<Object>> getSortOrders(ApplicationContext appctx, Map<String, List<List<Object>>> objects, String range, String query) {
		final List<List<Object>> items = new ArrayList<List<Object>>();
		objects.put("sortorders", items);
		String rangeClause = buildRangeClause(range, "sortorders");
		String queryClause = buildQueryClause(query, "sortorders");
		final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT "
				+ "sortorders.number, "
				+ "sortorders.name, "
				+ "sortorders.is_active, "
				+ "sortorders.description, "
				+ "sortorders.image, "
				+ "sortorders.manual_printing, "
				+ "sortordersequence.number, "
				+ "sortorders.code FROM SortOrderSequence sortordersequence RIGHT OUTER JOIN SortOrders sortorders ON (sortordersequence.sortorder_id = sortorders.id) AND (sortordersequence.organization_id = sortorders.organization_id) WHERE (sortorders.id <> 0) AND (sortorders.organization_id = "
				+ appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) 
				+ " ORDER BY sortorders.number ASC;");
		for(final List<Object> row : data) {
			final List<Object> item = new ArrayList<Object>();
			items.add(item);
			item.add(String.valueOf(row.get(0)));  // field "number" as string
			item.add("");  // field "identifier" is not needed
			item.add(StringUtils.trimToEmpty((String)row.get(1)));  // field "name"
			item.add(getBoolean(appctx, row, 2));  // field "isActive"
			item.add(StringUtils.trimToEmpty((String)row.get(3)));  // field "description"
			item.add(StringUtils.trimToEmpty((String)row.get(4)));  // field "image"
			item.add(getBoolean(appctx, row, 5));  // field "isPrintOnHold"
			item.add(row.get(6));  // field "orderNumber"
			item.add(StringUtils.trimToEmpty((String)row.get(7))); // Code
		}
		return items;
	}

	@Override
	public List<String> setSortOrders(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		final List<String> response = new ArrayList<String>();
		List<List<Object>> items = objects.get("sortorders");
		List<List<Object>> zero = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM SortOrders WHERE id = 0 AND organization_id = " + appctx.getOrganizationId() + ";");
		if(zero.isEmpty()) {
			appctx.getPersistencySession().executeJdbcCommand("INSERT INTO SortOrders (organization_id, number, name) VALUES (" + appctx.getOrganizationId() + ", 0, 'Ohne Sortierungg');");
			appctx.getPersistencySession().executeJdbcCommand("UPDATE SortOrders SET id=0 WHERE number=0;");
		}
		if(items == null) return response;
		// ids of the sort order sequence, positions 1 to 10
		Integer[] soSeq = new Integer[10];
		// current sequence
		SortOrder[] sequence = SortOrderSequenceManagerImpl.getInstance().getSortOrderSequence(appctx);
		if(sequence != null) {
			for(int i = 0; i < sequence.length; i++) {
				soSeq[i] = sequence[i].getId();
			}
		}
		int[] idxMap = null;
		for(List<Object> item : items) {
			if(idxMap == null) {
				// first row is a header and is skipped; the columns are mapped by fixed positions
				idxMap = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8};
			} else {
				try {
					// field "number" decides between insert and update
					Integer number = getInt(item.get(idxMap[0]));
					List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM SortOrders WHERE number = " + number + " AND organization_id = " + appctx.getOrganizationId() + ";");
					boolean isInsert = idList.isEmpty();
					Integer id = isInsert ? null : (Integer)idList.get(0).get(0);
					Integer newNumber = getInt(item.get(idxMap[1]));
					String name = getString(item.get(idxMap[2]));
					boolean isActive = "Y".equalsIgnoreCase(String.valueOf(item.get(idxMap[3])));
					String description = getString(item.get(idxMap[4]));
					String image = getString(item.get(idxMap[5]));
					boolean isPrintOnHold = "Y".equalsIgnoreCase(String.valueOf(item.get(idxMap[6])));
					Integer orderNumber = getInt(item.get(idxMap[7]));
					if(orderNumber != null && (orderNumber < 1 || orderNumber > 10)) orderNumber = null;
					if(id != null && id.intValue() == 0) {
						response.add("SortOrder \"" + name + "\" (" + number + ") failed: Object (id=0) is reserved for system use.");
					} else {
						final String code = getString(item.get(idxMap[8])); // Code
						if(isInsert) {
							appctx.getPersistencySession().executeJdbcCommand("INSERT INTO SortOrders (organization_id, number, name, is_active"
									+ (description != null ? ", description" : "")
									+ (image != null ? ", image" : "")
									+ ", manual_printing, code) VALUES("
									+ appctx.getOrganizationId() + ", " + number + ", '" + StringEscapeUtils.escapeSql(name) + "', '" + (isActive ? "Y" : "N") + "'"
									+ (description != null ? ", " + makeSqlString(getString(item.get(idxMap[4]))) : "")
									+ (image != null ? ", " + makeSqlString(getString(item.get(idxMap[5]))) : "")
									+ ", '" + (isPrintOnHold ? "Y" : "N") + "', " + makeSqlString(code) + ");");
							// need new id!
							id = (Integer)appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM SortOrders WHERE number = " + number + " AND organization_id = " + appctx.getOrganizationId() + ";").get(0).get(0);
						} else {
							appctx.getPersistencySession().executeJdbcCommand("UPDATE SortOrders SET version = version + 1, "
									+ "number = " + (newNumber != null ? newNumber : number) + ", "
									+ "name = '" + StringEscapeUtils.escapeSql(name) + "', "
									+ "is_active = '" + (isActive ? "Y" : "N") + "'"
									+ (description != null ? ", description=" + makeSqlString(getString(item.get(idxMap[4]))) : "")
									+ (image != null ? ", image=" + makeSqlString(getString(item.get(idxMap[5]))) : "")
									+ ", manual_printing = '" + (isPrintOnHold ? "Y" : "N") + "', code = " + makeSqlString(code)
									+ " WHERE id = " + id + " AND organization_id = " + appctx.getOrganizationId() + ";");
						}
						if(orderNumber != null) {
							soSeq[orderNumber - 1] = id;
						} else {
							for(int i = 0; i < soSeq.length; i++) {
								if(id != null && id.equals(soSeq[i])) soSeq[i] = null;
							}
						}
					}
				} catch(Exception exc) {
					exc.printStackTrace();
					// persistency-specific output -> item is faulty
					response.add("SortOrder \"" + String.valueOf(item.get(idxMap[2])) + "\" (" + StringUtils.substringBefore(String.valueOf(item.get(idxMap[0])).replace(',', '.'), ".") + ") failed: " + (exc.getCause() == null ? exc.getMessage() : exc.getCause().getMessage()));
				}
			}
		}
		// remove null entries from the sequence, then store the new order
		List<Integer> order = new ArrayList<Integer>();
		for(Integer id : soSeq) {
			if(id !=null) order.add(id);
		}
		soSeq = order.toArray(new Integer[order.size()]);
		SortOrderSequenceManagerImpl.getInstance().setSortOrderSequence(appctx, soSeq);
		return response;
	}

	@Override
	public List<List<Object>> getPriceLevelOverview(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		return this.getPriceLevelOverview(appctx, objects, null, null);
	}

	@Override
	public List<List<Object>> getPriceLevelOverview(ApplicationContext appctx, Map<String, List<List<Object>>> objects, String range, String query) {
		final List<List<Object>> items = new ArrayList<List<Object>>();
		objects.put("pricelevels.overview", items);
		String rangeClause = buildRangeClause(range, "pricelevels");
		String queryClause = buildQueryClause(query, "pricelevels");
		final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT "
				+ "pricelevels.number, "
				+ "pricelevels.name, "
				+ "pricelevels.is_active FROM PriceLevels pricelevels "
				+ "WHERE (pricelevels.id <> 0) AND (pricelevels.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) 
				+ StringUtils.trimToEmpty(queryClause) + "ORDER BY pricelevels.number ASC;");
		for(final List<Object> row : data) {
			final List<Object> item = new ArrayList<Object>();
			items.add(item);
			item.add(String.valueOf(row.get(0)));  // field "number" as string
			item.add(StringUtils.trimToEmpty((String)row.get(1)));  // field "name"
			item.add(getBoolean(appctx, row, 2));  // field "isActive"
		}
		return items;
	}

	@Override
	public List<List<Object>> getPriceLevels(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		return this.getPriceLevels(appctx, objects, null, null);
	}






  /** reads all PriceLevels from the database, inserts the price levels into the data parameter and returns a list with the PriceLevels ordered by their price level number */
  @Override public List<List<Object>> getPriceLevels(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
    final List<List<Object>> items = new ArrayList<>();
    objects.put("pricelevels", items);
    final String rangeClause = buildRangeClause(range, "pricelevels");
    final String queryClause = buildQueryClause(query, "pricelevels");
    final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray(
      "SELECT pricelevels.number, pricelevels.name, pricelevels.is_active, pricelevels.description, pricelevels.image, pricelevels.pl_type, priceformulas.number, pricelevelsequence.number, pricelevels.code " +
      "FROM (PriceLevelSequence pricelevelsequence RIGHT OUTER JOIN PriceLevels pricelevels ON (pricelevelsequence.pricelevel_id = pricelevels.id) AND (pricelevelsequence.organization_id = pricelevels.organization_id)) " +
      "LEFT OUTER JOIN PriceFormulas priceformulas ON (priceformulas.id = pricelevels.formula_id) AND (priceformulas.organization_id = pricelevels.organization_id) " +
      "WHERE (pricelevels.id <> 0) AND (pricelevels.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " " +
      "ORDER BY pricelevels.number ASC;"
    );
    for(final List<Object> row : data) {
      final List<Object> item = new ArrayList<>();
      items.add(item);
      item.add(String.valueOf(row.get(0)));                  // 0: PriceLevel number
      item.add("");                                          // 1: new PriceLevel number (empty)
      item.add(StringUtils.trimToEmpty((String)row.get(1)));  // 2: PriceLevel name
      item.add(getBoolean(appctx, row, 2));                  // 3: PriceLevel active
      item.add(StringUtils.trimToEmpty((String)row.get(3)));  // 4: PriceLevel description
      item.add(StringUtils.trimToEmpty((String)row.get(4)));  // 5: PriceLevel image
      item.add(StringUtils.trimToEmpty((String)row.get(5)));  // 6: PriceLevel type
      item.add(row.get(6));                                  // 7: PriceFormula number
      item.add(row.get(7));                                  // 8: PriceLevelSequence number
      item.add(StringUtils.trimToEmpty((String)row.get(8))); // 9: PriceLevel code
    }
    return items;
  }

  /** insert the PriceLevels into the database */
  @Override public List<String> setPriceLevels(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {

    // 0. Response (contains potential error messages)
    final List<String> response = new ArrayList<>();

    // 1. Input data
    final List<List<Object>> items = objects.get("pricelevels");
    List<List<Object>> zero = null;

    // 2. Check, if id=0 exists. if not, insert it.
    zero = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM PriceLevels WHERE id = 0 AND organization_id = " + appctx.getOrganizationId() + ";");
    if(zero.isEmpty()) {
      appctx.getPersistencySession().executeJdbcCommand("INSERT INTO PriceLevels (organization_id, number, name) VALUES (" + appctx.getOrganizationId() + ", 0, '-keine Zuordnung');");
      appctx.getPersistencySession().executeJdbcCommand("UPDATE PriceLevels SET id=0 WHERE number=0;");
    }
    if(items == null) return(response);

    // 3. Get current SortOrder
    Integer[] soSeq = new Integer[20];                         // Sort order sequence
    final PriceLevelObject[] sequence = PriceLevelSequenceManagerImpl.getInstance().getPriceLevelSequence(appctx); // Get current sort order
    if(sequence != null) for(int i=0; i<sequence.length; i++) soSeq[i] = sequence[i].getId(); // Collect the ids of the current sort order
    int index[] = null;

    for(final List<Object> item : items) {

      // 4. Indices
      if(index == null) {
        index = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
        continue;
      }

      // 5. Store or update database
      try {

        // 5.1 Get PriceLevel number (to be replaced by id)
        Integer number = getInt(item.get(index[0]));

        // 5.2 Check if PriceLevel exists in database
        List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM PriceLevels WHERE number = " + number + " AND organization_id = " + appctx.getOrganizationId() + ";");
        boolean isInsert = idList.isEmpty();
        Integer id = isInsert ? null : (Integer) idList.get(0).get(0);

        // 5.3 PriceLevel number (new)
        Integer newNumber = getInt(item.get(index[1]));

        // 5.4 Other simple attributes
        String name = getString(item.get(index[2]));
        boolean  isActive    = "Y".equalsIgnoreCase(String.valueOf(item.get(index[3])));
        String description = getString(item.get(index[4]));
        String image       = getString(item.get(index[5]));
        String  type        = getString(item.get(index[6]));

        // 5.5 Find formula id by number
        Integer priceFormulaNumber = getInt(item.get(index[7]));
        idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM PriceFormulas WHERE number = " + priceFormulaNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
        Integer priceFormulaId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);
        if(priceFormulaId == null && priceFormulaNumber != null) {
          response.add("PriceLevel \"" + name + "\" (" + number + ") failed: Invalid PriceFormula number.");
          continue;
        }

        // 5.6 Order Number
        Integer orderNumber = getInt(item.get(index[8]));
        if(orderNumber != null && (orderNumber < 1 || orderNumber > 10)) orderNumber = null;

        // 5.7 Refuse the reserved system object
        if(id != null && id == 0) {
          response.add("SortOrder \"" + name + "\" (" + number + ") failed: Object (id=0) is reserved for system use.");
          continue;
        }

        // 5.10 Insert or update PriceLevel
        final String code = getString(item.get(index[9])); // code
        if(isInsert) {
          appctx.getPersistencySession().executeJdbcCommand("INSERT INTO PriceLevels (organization_id, number, name, is_active" + (description != null ? ", description" : "") + (image != null ? ", image" : "") + ", pl_type, formula_id, code) " +
                                                            "VALUES(" + appctx.getOrganizationId() + ", " + number + ", '" + StringEscapeUtils.escapeSql(name) + "', '" + (isActive ? "Y" : "N") + "'" + (description != null ? ", " + makeSqlString(getString(item.get(index[4]))) : "") + (image != null ? ", " + makeSqlString(getString(item.get(index[5]))) : "") + ", '" + StringEscapeUtils.escapeSql(type) + "', " + priceFormulaId + ", " + makeSqlString(code) + ");");
          idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM PriceLevels WHERE number = " + number + " AND organization_id = " + appctx.getOrganizationId() + ";");
          id = (Integer) idList.get(0).get(0); // Get new Id
        }
        else {
          appctx.getPersistencySession().executeJdbcCommand(
            "UPDATE PriceLevels " +
            "SET version = version + 1, number = " + (newNumber != null ? newNumber : number) + ", name = '" + StringEscapeUtils.escapeSql(name) + "', is_active = '" + (isActive ? "Y" : "N") + "'" + (description != null ? ", description=" + makeSqlString(getString(item.get(index[4]))) : "") + (image != null ? ", image=" + makeSqlString(getString(item.get(index[5]))) : "") + ", pl_type = '" + StringEscapeUtils.escapeSql(type) + "', formula_id = " + priceFormulaId + ", code = " + makeSqlString(code) + " " +
            "WHERE id = " + id + " AND organization_id = " + appctx.getOrganizationId() + ";"
          );
        }

        // 5.11 Set order sequence
        if(orderNumber != null) soSeq[orderNumber - 1] = id;
        else for(int i=0; i<soSeq.length; i++) if(Objects.equals(id, soSeq[i])) soSeq[i] = null;
      }
      catch(Exception exc) {
        exc.printStackTrace();
        response.add("PriceLevel \"" + String.valueOf(item.get(index[2])) + "\" (" + StringUtils.substringBefore(String.valueOf(item.get(index[0])).replace(',', '.'), ".") + ") failed: " + (exc.getCause() == null ? exc.getMessage() : exc.getCause().getMessage()));
      }
    }

    // 6. Save sort order
    final List<Integer> order = new ArrayList<>();
    for(final Integer id : soSeq) if(id != null) order.add(id);
    soSeq = order.toArray(new Integer[order.size()]);
    PriceLevelSequenceManagerImpl.getInstance().setPriceLevelSequence(appctx, soSeq);

    // 7. exit
    return(response);
  }




  /**
   * reads all PriceFormulas from the database and inserts the PriceFormulas ordered by their price formula number
   * into the data parameter for overview lists
   */
  @Override public List<List<Object>> getPriceFormulaOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
    return(getPriceFormulaOverview(appctx, objects, null, null));
  }

  /**
   * reads all PriceFormulas from the database and inserts the PriceFormulas ordered by their price formula number
   * into the data parameter for overview lists with support for range booking and a search query
   */
  @Override public List<List<Object>> getPriceFormulaOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
    final List<List<Object>> items = new ArrayList<>();
    objects.put("priceformulas.overview", items);
    final String rangeClause = buildRangeClause(range, "priceformulas");
    final String queryClause = buildQueryClause(query, "priceformulas");
    final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray(
      "SELECT priceformulas.number, priceformulas.name, priceformulas.is_active " +
      "FROM PriceFormulas priceformulas " +
      "WHERE (priceformulas.id <> 0) AND (priceformulas.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " " +
      "ORDER BY priceformulas.number ASC;"
    );
    for(final List<Object> row : data) {
      final List<Object> item = new ArrayList<>();
      items.add(item);
      item.add(String.valueOf(row.get(0)));                  // 0: PriceFormula number
      item.add(StringUtils.trimToEmpty((String)row.get(1))); // 1: PriceFormula name
      item.add(getBoolean(appctx, row, 2));                  // 2: PriceFormula active
    }
    return(items);
  }


  /** reads all PriceFormulas from the database and inserts the PriceFormulas ordered by their price formula number into the data parameter */
  @Override public List<List<Object>> getPriceFormulas(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
    return(getPriceFormulas(appctx, objects, null, null));
  }

  /** reads all PriceFormulas from the database and inserts the PriceFormulas ordered by their price formula number into the data parameter with range booking and a search query */
  @Override public List<List<Object>> getPriceFormulas(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
    final List<List<Object>> items = new ArrayList<>();
    objects.put("priceformulas", items);
    final String rangeClause = buildRangeClause(range, "priceformulas");
    final String queryClause = buildQueryClause(query, "priceformulas");
    final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray(
      "SELECT priceformulas.number, priceformulas.name, priceformulas.is_active, priceformulas.description, priceformulas.image, pricelevels.number, priceformulas.factor, priceformulas.addition " +
      "FROM PriceFormulas priceformulas LEFT OUTER JOIN PriceLevels pricelevels ON (priceformulas.base = pricelevels.id) AND (priceformulas.organization_id = pricelevels.organization_id) " +
      "WHERE (priceformulas.id <> 0) AND (priceformulas.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " " +
      "ORDER BY priceformulas.number ASC;"
    );
    for(final List<Object> row : data) {
      final List<Object> item = new ArrayList<>();
      items.add(item);
      item.add(String.valueOf(row.get(0)));                  // 0: PriceFormula number
      item.add("");                                          // 1: new PriceFormula number (empty)
      item.add(StringUtils.trimToEmpty((String)row.get(1))); // 2: PriceFormula name
      item.add(getBoolean(appctx, row, 2));                  // 3: PriceFormula active
      item.add(StringUtils.trimToEmpty((String)row.get(3))); // 4: PriceFormula description
      item.add(StringUtils.trimToEmpty((String)row.get(4))); // 5: PriceFormula image
      item.add(String.valueOf(row.get(5)));                  // 6: PriceLevel number
      item.add(getFormattedDoubleXml(appctx, row, 6));       // 7: PriceFormula factor
      item.add(getFormattedDoubleXml(appctx, row, 7));       // 8: PriceFormula addition
    }
    return(items);
  }


  /** insert the PriceFormulas into the database */
  @Override public List<String> setPriceFormulas(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {

    // 0. Response (contains potential error messages)
    final List<String> response = new ArrayList<>();

    // 1. Input data
    final List<List<Object>> items = objects.get("priceformulas");
    List<List<Object>> zero = null;

    // 2. Check, if id=0 exists. if not, insert it.
    zero = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM PriceFormulas WHERE id = 0 AND organization_id = " + appctx.getOrganizationId() + ";");
    if(zero.isEmpty()) {
      appctx.getPersistencySession().executeJdbcCommand("INSERT INTO PriceFormulas (organization_id, number, name) VALUES (" + appctx.getOrganizationId() + ", 0, 'Keine Zuordnung');");
      appctx.getPersistencySession().executeJdbcCommand("UPDATE PriceFormulas SET id=0 WHERE number=0;");
    }
    if(items == null) return(response);
    int index[] = null;

    for(final List<Object> item : items) {

      // 4. Indices
      if(index == null) {
        index = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
        continue;
      }

      try {

        // 5.1 Get PriceFormula number (to be replaced by id)
        Integer number = getInt(item.get(index[0]));

        // 5.2 Check if PriceFormula exists in database
        List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM PriceFormulas WHERE number = " + number + " AND organization_id = " + appctx.getOrganizationId() + ";");
        boolean isInsert = idList.isEmpty();
        Integer id = isInsert ? null : (Integer) idList.get(0).get(0);

        // 5.3  PriceFormula number (new)
        Integer newNumber = getInt(item.get(index[1]));

        // 5.4 Other simple attributes
        String name = getString(item.get(index[2]));
        boolean  isActive    = "Y".equalsIgnoreCase(String.valueOf(item.get(index[3])));
        String description = getString(item.get(index[4]));
        String image       = getString(item.get(index[5]));

        // 5.6 Find base id by number
        Integer baseNumber = getInt(item.get(index[6]));
        idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM PriceLevels WHERE number = " + baseNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
        Integer  baseId   = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);
        if(baseId == null && baseNumber != null) {
          response.add("PriceFormula \"" + name + "\" (" + number + ") failed: Invalid PriceLevel number.");
          continue;
        }

        // 5.7 Remaining attributes
        String factor   = makeSqlLong(appctx, (String)item.get(index[7]));
        String addition = makeSqlLong(appctx, (String)item.get(index[8]));

        // 5.8 Refuse the reserved system object
        if(id != null && id == 0) {
          response.add("PriceFormula \"" + name + "\" (" + number + ") failed: Object (id=0) is reserved for system use.");
          continue;
        }

        // 5.9 Insert or update PriceFormula
        if(isInsert) {
          appctx.getPersistencySession().executeJdbcCommand("INSERT INTO PriceFormulas (organization_id, number, name, is_active" + (description != null? ", description" : "") + (image != null? ", image" : "") + ", base, factor, addition) " + "VALUES(" + appctx.getOrganizationId() + ", " + number + ", '" + StringEscapeUtils.escapeSql(name) + "', '" + (isActive? "Y" : "N") + "'" + (description != null? ", " + makeSqlString(getString(item.get(index[4]))) : "") + (image != null? ", " + makeSqlString(getString(item.get(index[5]))) : "") + ", " + (baseId != null? baseId.intValue() : 0) + ", " + factor + ", " + addition + ");");
        }
        else {
          appctx.getPersistencySession().executeJdbcCommand("UPDATE PriceFormulas SET version = version + 1, number = " + (newNumber != null? newNumber : number) + ", name = '" + StringEscapeUtils.escapeSql(name) + "', is_active = '" + (isActive? "Y" : "N") + "'" + (description != null? ", description=" + makeSqlString(getString(item.get(index[4]))) : "") + (image != null? ", image=" + makeSqlString(getString(item.get(index[5]))) : "") + ", base = " + (baseId != null? baseId.intValue() : 0) + ", factor = " + factor + ", addition = " + addition + " WHERE id = " + id + " AND organization_id = " + appctx.getOrganizationId() + ";");
        }
      }
      catch(Exception exc) {
        exc.printStackTrace();
        response.add("PriceFormula \"" + String.valueOf(item.get(index[2])) + "\" (" + StringUtils.substringBefore(String.valueOf(item.get(index[0])).replace(',', '.'), ".") + ") failed: " + (exc.getCause() == null ? exc.getMessage() : exc.getCause().getMessage()));
      }
    }

    // 6. exit
    return(response);
  }




  /**
   * reads all StockArticleUnits from the database and inserts the StockArticleUnits ordered by their
   * stock article units number into the data parameter for overview lists
   */
  @Override public List<List<Object>> getStockArticleUnitOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
    return(getStockArticleUnitOverview(appctx, objects, null, null));
  }

  /**
   * reads all StockArticleUnits from the database and inserts the StockArticleUnits ordered by their
   * stock article units number into the data parameter for overview lists with support for range
   * booking and a search query
   */
  @Override public List<List<Object>> getStockArticleUnitOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
    final List<List<Object>> items = new ArrayList<>();
    objects.put("stockarticleunits.overview", items);
    final String rangeClause = buildRangeClause(range, "stockarticleunits");
    final String queryClause = buildQueryClause(query, "stockarticleunits");
    final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray(
  	  "SELECT stockarticleunits.number, stockarticleunits.name, stockarticleunits.is_active " +
  	  "FROM StockArticleUnits stockarticleunits " +
  	  "WHERE (stockarticleunits.id <> 0) AND (stockarticleunits.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " " +
  	  "ORDER BY stockarticleunits.number ASC;"
    );
    for(final List<Object> row : data) {
      final List<Object> item = new ArrayList<>();
      items.add(item);
      item.add(String.valueOf(row.get(0)));                  // 0: StockArticleUnit number
 	    item.add(StringUtils.trimToEmpty((String)row.get(1))); // 1: StockArticleUnit name
 	    item.add(getBoolean(appctx, row, 2));                  // 2: StockArticleUnit active
    }
    return(items);
  }


  /**
   * reads all StockArticleUnits from the database and inserts the StockArticleUnits ordered by their
   * stock article units number into the data parameter
   */
  @Override public List<List<Object>> getStockArticleUnits(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
    return(getStockArticleUnits(appctx, objects, null, null));
  }

  /**
   * reads all StockArticleUnits from the database and inserts the StockArticleUnits ordered by their
   * stock article units number into the data parameter with range booking and a search query
   */
  @Override public List<List<Object>> getStockArticleUnits(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
    final List<List<Object>> items = new ArrayList<>();
    objects.put("stockarticleunits", items);
    final String rangeClause = buildRangeClause(range, "stockarticleunits");
    final String queryClause = buildQueryClause(query, "stockarticleunits");
  	final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray(
  	  "SELECT stockarticleunits.number, stockarticleunits.name, stockarticleunits.is_active, stockarticleunits.description, stockarticleunits.image, stockarticleunits.measure, stockarticleunits.unit, stockarticleunits.package " +
  	  "FROM StockArticleUnits stockarticleunits " +
  	  "WHERE (stockarticleunits.id <> 0) AND (stockarticleunits.organization_id = "	+ appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " " +
  	  "ORDER BY stockarticleunits.number ASC;"
    );
    for(final List<Object> row : data) {
      final List<Object> item = new ArrayList<>();
      items.add(item);
      item.add(String.valueOf(row.get(0))); // 0: StockArticleUnit number
      item.add(""); // 1: (empty)
 	    item.add(StringUtils.trimToEmpty((String)row.get(1))); // 2: StockArticleUnit name
 	    item.add(getBoolean(appctx, row, 2)); // 3: StockArticleUnit active
 	    item.add(StringUtils.trimToEmpty((String)row.get(3))); // 4: StockArticleUnit description
 	    item.add(StringUtils.trimToEmpty((String)row.get(4))); // 5: StockArticleUnit image (String)
    }
    return(items);
  }






  @Override
  public List<String> setStockArticleUnits(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
    // response
    List<String> response = new ArrayList<String>();

    // get
    List<List<Object>> items = objects.get("stockarticleunits");

    // check if a StockArticleUnit with id=0 exists
    List<List<Object>> zero = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM StockArticleUnits WHERE id = 0 AND organization_id = " + appctx.getOrganizationId() + ";");
    if (zero.isEmpty()) {
      appctx.getPersistencySession().executeJdbcCommand("INSERT INTO StockArticleUnits (organization_id, number, name) VALUES (" + appctx.getOrganizationId() + ", 0, 'Keine Zuordnung');");
      appctx.getPersistencySession().executeJdbcCommand("UPDATE StockArticleUnits SET id=0 WHERE number=0;");
    }

    // items == null?
    if (items == null) return response;

    // storage
    int[] idx = null;

    // traverse
    for (List<Object> item : items) {
      // first row holds the header
      if (idx == null) {
        idx = new int[]{0, 1, 2, 3, 4, 5};
      } else {
        try {
          // get
          Integer olddNumber = getInt(item.get(idx[0]));

          // get id
          List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM StockArticleUnits WHERE number = " + olddNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
          boolean isInsert = idList.isEmpty();
          Integer id = isInsert ? null : (Integer)idList.get(0).get(0);

          // get
          Integer number = getInt(item.get(idx[1]));
          String name = getString(item.get(idx[2]));
          boolean isactive = "Y".equalsIgnoreCase(String.valueOf(item.get(idx[3])));
          String description = getString(item.get(idx[4]));
          String image = getString(item.get(idx[5]));

          // check 
          if (id != null && id.intValue() == 0) {
            response.add("MecGroup \"" + name + "\" (" + olddNumber + ") failed: Object (id=0) is reserved for system use.");
            continue;
          }

          // update ?
          if (isInsert) {
            // insert
            String sql = "INSERT INTO StockArticleUnits (organization_id, number, name, is_active" + (description != null ? ", description" : "") + (image != null ? ", image" : "") + ") VALUES(" + appctx.getOrganizationId() + ", " + olddNumber + ", '" + StringEscapeUtils.escapeSql(name) + "', '" + (isactive ? "Y" : "N") + "'" + (description != null ? ", " + makeSqlString(getString(item.get(idx[4]))) : "") + (image != null ? ", " + makeSqlString(getString(item.get(idx[5]))) : "") + ");";
            appctx.getPersistencySession().executeJdbcCommand(sql);
          } else {
            // update
            String sql = "UPDATE StockArticleUnits SET version = version + 1, number = " + (number != null ? number : olddNumber) + ", name = '" + StringEscapeUtils.escapeSql(name) + "', is_active = '" + (isactive ? "Y" : "N") + "'" + (description != null ? ", description=" + makeSqlString(getString(item.get(idx[4]))) : "") + (image != null ? ", image=" + makeSqlString(getString(item.get(idx[5]))) : "") + " WHERE id = " + id + " AND organization_id = " + appctx.getOrganizationId() + ";";
            appctx.getPersistencySession().executeJdbcCommand(sql);
          }
        } catch (Exception exc) {
          exc.printStackTrace();

          // log error and continue
          response.add("MecGroup \"" + String.valueOf(item.get(idx[2])) + "\" (" + StringUtils.substringBefore(String.valueOf(item.get(idx[0])).replace(',', '.'), ".") + ") failed: " + (exc.getCause() == null ? exc.getMessage() : exc.getCause().getMessage()));
        }
      }
    }

    // return
    return response;
  }

  @Override
  public List<List<Object>> getFinancialServiceProviderOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
    return getFinancialServiceProviderOverview(appctx, objects, null, null);
  }

  @Override
  public List<List<Object>> getFinancialServiceProviderOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
    // objects
    List<List<Object>> items = new ArrayList<>();

    // set
    objects.put("financialserviceproviders.overview", items);

    // create clause
    String cRange = buildRangeClause(range, "financialserviceproviders");
    String cQuery = buildQueryClause(query, "financialserviceproviders");

    // get all
    List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray("SELECT financialserviceproviders.number, financialserviceproviders.name, financialserviceproviders.is_active FROM FinancialServiceProviders financialserviceproviders WHERE (financialserviceproviders.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(cRange) + StringUtils.trimToEmpty(cQuery) + "ORDER BY financialserviceproviders.number ASC;");

    // traverse
    for (List<Object> row : result) {
      // values
      List<Object> value = new ArrayList<>();

      // add
      items.add(value);

      // add
      value.add(String.valueOf(row.get(0)));
      value.add(StringUtils.trimToEmpty((String)row.get(1)));
      value.add(getBoolean(appctx, row, 2));
    }

    // return
    return items;
  }

  @Override
  public List<List<Object>> getFinancialServiceProviders(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
    return getFinancialServiceProviders(appctx, objects, null, null);
  }

  @Override
  public List<List<Object>> getFinancialServiceProviders(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
    // objects
    List<List<Object>> items = new ArrayList<>();

    // set
    objects.put("financialserviceproviders", items);

    // create clause
    String cRange = buildRangeClause(range, "financialserviceproviders");
    String cQuery = buildQueryClause(query, "financialserviceproviders");

    // get all
    List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray("SELECT financialserviceproviders.number, financialserviceproviders.name, financialserviceproviders.is_active, financialserviceproviders.description, financialserviceproviders.image, financialserviceproviders.type FROM FinancialServiceProviders financialserviceproviders WHERE (financialserviceproviders.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(cRange) + " " + StringUtils.trimToEmpty(cQuery) + " ORDER BY financialserviceproviders.number ASC;");

    // traverse
    for (List<Object> row : result) {
      // values
      List<Object> value = new ArrayList<>();

      // add
      items.add(value);

      // add
      value.add(String.valueOf(row.get(0)));
      value.add("");
      value.add(StringUtils.trimToEmpty((String)row.get(1)));
      value.add(getBoolean(appctx, row, 2));
      value.add(StringUtils.trimToEmpty((String)row.get(3)));
      value.add(StringUtils.trimToEmpty((String)row.get(4)));
      value.add(StringUtils.trimToEmpty((String)row.get(5)));
    }

    // return
    return items;
  }

  @Override
  public List<String> setFinancialServiceProviders(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
    // response
    List<String> response = new ArrayList<String>();

    // get
    List<List<Object>> items = objects.get("financialserviceproviders");

    // check if a FinancialServiceProviders with id=0 exists
    List<List<Object>> zero = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM FinancialServiceProviders WHERE id = 0 AND organization_id = " + appctx.getOrganizationId() + ";");
    if (zero.isEmpty()) {
      appctx.getPersistencySession().executeJdbcCommand("INSERT INTO FinancialServiceProviders (organization_id, number, name, type) VALUES (" + appctx.getOrganizationId() + ", 0, 'Amadeus POS', 'APOS');");
      appctx.getPersistencySession().executeJdbcCommand("UPDATE FinancialServiceProviders SET id=0 WHERE number=0;");
    }

    // items == null?
    if (items == null) return response;

    // storage
    int[] idx = null;

    // traverse
    for (List<Object> item : items) {
      // first row holds the header
      if (idx == null) {
        idx = new int[]{0, 1, 2, 3, 4, 5, 6};
      } else {
        try {
          // get
          Integer olddNumber = getInt(item.get(idx[0]));

          // get id
          List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM FinancialServiceProviders WHERE number = " + olddNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
          boolean isInsert = idList.isEmpty();
          Integer id = isInsert ? null : (Integer)idList.get(0).get(0);

          // get
          Integer number = getInt(item.get(idx[1]));
          String name = getString(item.get(idx[2]));
          boolean isactive = "Y".equalsIgnoreCase(String.valueOf(item.get(idx[3])));
          String description = getString(item.get(idx[4]));
          String image = getString(item.get(idx[5]));
          FinancialServiceProviderType type = FinancialServiceProviderType.APOS;

          // check
          try {
            type = FinancialServiceProviderType.valueOf(getString(item.get(idx[6])));
          } catch (Exception exc) {
            response.add("FinancialServiceProvider \"" + name + "\" (" + olddNumber + ") failed: Object (id=0) invalid type.");
            continue;
          }

          // check 
          if (id != null && id.intValue() == 0 && number != null) {
            response.add("FinancialServiceProvider \"" + name + "\" (" + olddNumber + ") failed: Object (id=0) number cannot be changed.");
            continue;
          }

          // insert or update ?
          if (isInsert) {
            // insert
            String sql = "INSERT INTO FinancialServiceProviders (organization_id, number, name, is_active" + (description != null ? ", description" : "") + (image != null ? ", image" : "") + ", type) VALUES(" + appctx.getOrganizationId() + ", " + olddNumber + ", '" + StringEscapeUtils.escapeSql(name) + "', '" + (isactive ? "Y" : "N") + "'" + (description != null ? ", " + makeSqlString(getString(item.get(idx[4]))) : "") + (image != null ? ", " + makeSqlString(getString(item.get(idx[5]))) : "") + ", '" + type.name() + "');";
            appctx.getPersistencySession().executeJdbcCommand(sql);
          } else {
            // update
            String sql = "UPDATE FinancialServiceProviders SET version = version + 1, number = " + (number != null ? number : olddNumber) + ", name = '" + StringEscapeUtils.escapeSql(name) + "', is_active = '" + (isactive ? "Y" : "N") + "'" + (description != null ? ", description=" + makeSqlString(getString(item.get(idx[4]))) : "") + (image != null ? ", image=" + makeSqlString(getString(item.get(idx[5]))) : "") + ", type = '" + type.name() + "' WHERE id = " + id + " AND organization_id = " + appctx.getOrganizationId() + ";";
            appctx.getPersistencySession().executeJdbcCommand(sql);
          }
        } catch (Exception exc) {
          exc.printStackTrace();

          // log error and continue
          response.add("FinancialServiceProvider \"" + String.valueOf(item.get(idx[2])) + "\" (" + StringUtils.substringBefore(String.valueOf(item.get(idx[0])).replace(',', '.'), ".") + ") failed: " + (exc.getCause() == null ? exc.getMessage() : exc.getCause().getMessage()));
        }
      }
    }

    // return
    return response;
  }

  @Override
  public List<List<Object>> getFinanceCategoryOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
    return getFinanceCategoryOverview(appctx, objects, null, null);
  }

  @Override
  public List<List<Object>> getFinanceCategoryOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
    // objects
    List<List<Object>> items = new ArrayList<>();

    // set
    objects.put("financecategories.overview", items);

    // create clause
    String cRange = buildRangeClause(range, "financecategories");
    String cQuery = buildQueryClause(query, "financecategories");

    // get all
    List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray("SELECT financecategories.number, financecategories.name, financecategories.is_active FROM FinanceCategories financecategories WHERE (financecategories.id <> 0) AND (financecategories.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(cRange) + StringUtils.trimToEmpty(cQuery) + "ORDER BY financecategories.number ASC;");

    // traverse
    for (List<Object> row : result) {
      // values
      List<Object> value = new ArrayList<>();

      // add
      items.add(value);

      // add
      value.add(String.valueOf(row.get(0)));
      value.add(StringUtils.trimToEmpty((String)row.get(1)));
      value.add(getBoolean(appctx, row, 2));
    }

    // return
    return items;
  }

  @Override
  public List<List<Object>> getFinanceCategories(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
    return getFinanceCategories(appctx, objects, null, null);
  }

  @Override
  public List<List<Object>> getFinanceCategories(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
    // objects
    List<List<Object>> items = new ArrayList<>();

    // set
    objects.put("financecategories", items);

    // create clause
    String cRange = buildRangeClause(range, "financecategories");
    String cQuery = buildQueryClause(query, "financecategories");

    // get all
    List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray("SELECT financecategories.number, financecategories.name, financecategories.is_active, financecategories.description, financecategories.image, financecategories.cattype, financecategories.fixed_number FROM FinanceCategories financecategories WHERE (financecategories.id <> 0) AND (financecategories.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(cRange) + " " + StringUtils.trimToEmpty(cQuery) + " ORDER BY financecategories.number ASC;");

    // traverse
    for (List<Object> row : result) {
      // values
      List<Object> value = new ArrayList<>();

      // add
      items.add(value);

      // add
      value.add(String.valueOf(row.get(0)));
      value.add("");
      value.add(StringUtils.trimToEmpty((String)row.get(1)));
      value.add(getBoolean(appctx, row, 2));
      value.add(StringUtils.trimToEmpty((String)row.get(3)));
      value.add(StringUtils.trimToEmpty((String)row.get(4)));
      value.add(StringUtils.trimToEmpty((String)row.get(5)));
      value.add(getBoolean(appctx, row, 6));
    }

    // return
    return items;
  }

  @Override
  public List<String> setFinanceCategories(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
    // response
    List<String> response = new ArrayList<String>();

    // get
    List<List<Object>> items = objects.get("financecategories");

    // check if a FinanceCategories with id=0 exists
    List<List<Object>> zero = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM FinanceCategories WHERE id = 0 AND organization_id = " + appctx.getOrganizationId() + ";");
    if (zero.isEmpty()) {
      appctx.getPersistencySession().executeJdbcCommand("INSERT INTO FinanceCategories (organization_id, number, name) VALUES (" + appctx.getOrganizationId() + ", 0, 'Keine Zuordnung');");
      appctx.getPersistencySession().executeJdbcCommand("UPDATE FinanceCategories SET id=0 WHERE number=0;");
    }

    // items == null?
    if (items == null) return response;

    // storage
    int[] idx = null;

    // traverse
    for (List<Object> item : items) {
      // first row holds the header
      if (idx == null) {
        idx = new int[]{0, 1, 2, 3, 4, 5, 6};
      } else {
        try {
          // get
          Integer olddNumber = getInt(item.get(idx[0]));

          // get id
          List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM FinanceCategories WHERE number = " + olddNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
          boolean isInsert = idList.isEmpty();
          Integer id = isInsert ? null : (Integer)idList.get(0).get(0);

          // get
          Integer number = getInt(item.get(idx[1]));
          String name = getString(item.get(idx[2]));
          boolean isactive = "Y".equalsIgnoreCase(String.valueOf(item.get(idx[3])));
          String description = getString(item.get(idx[4]));
          String image = getString(item.get(idx[5]));
          FinanceCategoryType type = FinanceCategoryType.CASH;

          // check                
          try {
            type = FinanceCategoryType.valueOf(getString(item.get(idx[6])));
          } catch (Exception exc) {
            response.add("FinanceCategory \"" + name + "\" (" + olddNumber + ") failed: Object (id=0) invalid type.");
            continue;
          }

          // check 
          if (id != null && id.intValue() == 0 && number != null) {
            response.add("FinanceCategory \"" + name + "\" (" + olddNumber + ") failed: Object (id=0) is reserved for system use.");
            continue;
          }

          // update ?
          if (isInsert) {
            // insert
            String sql = "INSERT INTO FinanceCategories (organization_id, number, name, is_active" + (description != null ? ", description" : "") + (image != null ? ", image" : "") + ", cattype) VALUES(" + appctx.getOrganizationId() + ", " + olddNumber + ", '" + StringEscapeUtils.escapeSql(name) + "', '" + (isactive ? "Y" : "N") + "'" + (description != null ? ", " + makeSqlString(getString(item.get(idx[4]))) : "") + (image != null ? ", " + makeSqlString(getString(item.get(idx[5]))) : "") + ", '" + type.name() + "');";
            appctx.getPersistencySession().executeJdbcCommand(sql);
          } else {
            // update
            String sql = "UPDATE FinanceCategories SET version = version + 1, number = " + (number != null ? number : olddNumber) + ", name = '" + StringEscapeUtils.escapeSql(name) + "', is_active = '" + (isactive ? "Y" : "N") + "'" + (description != null ? ", description=" + makeSqlString(getString(item.get(idx[4]))) : "") + (image != null ? ", image=" + makeSqlString(getString(item.get(idx[5]))) : "") + ", cattype = '" + type.name() + "' WHERE id = " + id + " AND organization_id = " + appctx.getOrganizationId() + ";";
            appctx.getPersistencySession().executeJdbcCommand(sql);
          }
        } catch (Exception exc) {
          exc.printStackTrace();

          // log error and continue
          response.add("FinanceCategories \"" + String.valueOf(item.get(idx[2])) + "\" (" + StringUtils.substringBefore(String.valueOf(item.get(idx[0])).replace(',', '.'), ".") + ") failed: " + (exc.getCause() == null ? exc.getMessage() : exc.getCause().getMessage()));
        }
      }
    }

    // return
    return response;
  }

  @Override
  public List<List<Object>> getFinanceTypeOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
    return getFinanceTypeOverview(appctx, objects, null, null);
  }

  @Override
  public List<List<Object>> getFinanceTypeOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
    // objects
    List<List<Object>> items = new ArrayList<>();

    // set
    objects.put("financetypes.overview", items);

    // create clause
    String cRange = buildRangeClause(range, "financetypes");
    String cQuery = buildQueryClause(query, "financetypes");

    // get all
    List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray("SELECT financetypes.number, financetypes.name, financetypes.is_active FROM FinanceTypes financetypes WHERE (financetypes.id <> 0) AND (financetypes.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(cRange) + StringUtils.trimToEmpty(cQuery) + "ORDER BY financetypes.number ASC;");

    // traverse
    for (List<Object> row : result) {
      // values
      List<Object> value = new ArrayList<>();

      // add
      items.add(value);

      // add
      value.add(String.valueOf(row.get(0)));
      value.add(StringUtils.trimToEmpty((String)row.get(1)));
      value.add(getBoolean(appctx, row, 2));
    }

    // return
    return items;
  }

  @Override
  public List<List<Object>> getFinanceTypes(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
    return getFinanceTypes(appctx, objects, null, null);
  }



  
  @Override
  public List<List<Object>> getFinanceTypes(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
    final List<List<Object>> items = new ArrayList<List<Object>>();
    objects.put("financetypes", items);
    
    final String rangeClause = buildRangeClause(range, "financetypes");
    final String queryClause = buildQueryClause(query, "financetypes");
    
    Integer prevNumber = null;
    
    final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray(
      "SELECT financetypes.number, financetypes.name, financetypes.is_active, financetypes.description, financetypes.image, financetypes.fixed_number" +
        ", financecategories.number, financetypes.clearing_factor, financetypes.clearing_relative, financetypes.clearing_absolute" +
        ", financetypes.description1, financetypes.description2, financetypes.description3, financetypes.description4, financetypes.description5" +
        ", financetypes.sort_number, virtualdocuments.number, financetypes.minimum_sales, financetypes.can_drawback, financetypes.open_amount_allowed" +
        ", financetypes.negative_balance_allowed, financetypes.use_mixed_allowed, financetypes.book_after_allowed, financetypes.addinfo_required, financialserviceproviders.number, financetypes.code" +
        " FROM (((FinanceTypes financetypes" +
        " JOIN FinanceCategories financecategories ON (financetypes.category_id = financecategories.id) AND (financetypes.organization_id = financecategories.organization_id))" +
        " LEFT OUTER JOIN VirtualDocuments virtualdocuments ON (financetypes.default_vdoc_id = virtualdocuments.id) AND (financetypes.organization_id = virtualdocuments.organization_id))" +
        " LEFT OUTER JOIN FinancialServiceProviderAssociation financialserviceproviderassociation ON (financialserviceproviderassociation.financetype_id = financetypes.id) AND (financialserviceproviderassociation.organization1_id = financetypes.organization_id))" +
        " LEFT OUTER JOIN FinancialServiceProviders financialserviceproviders ON (financialserviceproviderassociation.financialserviceprovider_id = financialserviceproviders.id) AND (financialserviceproviderassociation.organization2_id = financialserviceproviders.organization_id)" +
        " WHERE (financetypes.id <> 0) AND (financetypes.organization_id = " + appctx.getOrganizationId() + ") " +
      StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " ORDER BY financetypes.number ASC;");
    for (List<Object> row : data) {
      if ((prevNumber != null) && (prevNumber.intValue() == ((Integer)row.get(0)).intValue())) {
        final List<String> providers = (List<String>)items.get(items.size() - 1).get(items.get(items.size() - 1).size() - 1);
        if (row.get(24) != null)
          providers.add(String.valueOf(row.get(24)));
      } else {
        final List<Object> item = new ArrayList<Object>(); // 0:Number, 1:RecordState, 2:Name, 3:Is_Active, 4:Description, 5:Image, 6:Fixed_Number, 7:FinanceCategoryNumber, 8:ClearingFactor, 9:ClearingRelative, 10:ClearingAbsolute, 11:Description1, 12:Description2, 13:Description3, 14:Description4, 15:Description5, 16:SortNumber, 17:StandardBillNumber, 18:MinimumAmount, 19:CanDrawback, 20:IsOpenAmountAllowed, 21:IsNegativeBalanceAllowed, 22:IsMixedUsageAllowed, 23:IsBookAfterAllowed, 24:IsAddInfoRequired, 25:FinancialServiceProviderNumbers, 26:Code
        items.add(item);
        item.add(String.valueOf(row.get(0)));
        prevNumber = (Integer)row.get(0);
        item.add("");
        item.add(StringUtils.trimToEmpty((String)row.get(1)));
        item.add(getBoolean(appctx, row, 2));
        item.add(StringUtils.trimToEmpty((String)row.get(3)));
        item.add(StringUtils.trimToEmpty((String)row.get(4)));
        item.add(getBoolean(appctx, row, 5));
        item.add(String.valueOf(row.get(6)));
        item.add(String.valueOf(row.get(7)));
        item.add(getFormattedDoubleXml(appctx, row, 8));
        item.add(getFormattedDoubleXml(appctx, row, 9));
        item.add(StringUtils.trimToEmpty((String)row.get(10)));
        item.add(StringUtils.trimToEmpty((String)row.get(11)));
        item.add(StringUtils.trimToEmpty((String)row.get(12)));
        item.add(StringUtils.trimToEmpty((String)row.get(13)));
        item.add(StringUtils.trimToEmpty((String)row.get(14)));
        item.add(String.valueOf(row.get(15)));
        if (row.get(16) != null)
          item.add(String.valueOf(row.get(16)));
        else
          item.add(null);
        item.add(getFormattedDoubleXml(appctx, row, 17));
        item.add(getBoolean(appctx, row, 18));
        item.add(getBoolean(appctx, row, 19));
        item.add(getBoolean(appctx, row, 20));
        item.add(getBoolean(appctx, row, 21));
        item.add(getBoolean(appctx, row, 22));
        item.add(getBoolean(appctx, row, 23));
        final List<String> providers = new ArrayList<String>();
        item.add(providers);
        if (row.get(24) != null)
          providers.add(String.valueOf(row.get(24)));
        item.add(StringUtils.trimToEmpty((String)row.get(25)));
      }
    }
    return items;
  }
  
  
  @Override
  public List<String> setFinanceTypes(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
    final List<String> response = new ArrayList<String>();
    final List<List<Object>> items = objects.get("financetypes");
    
    final List<List<Object>> zero = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM FinanceTypes WHERE id = 0 AND organization_id = " + appctx.getOrganizationId() + ";");
    if (zero.size() == 0) {
      appctx.getPersistencySession().executeJdbcCommand("INSERT INTO FinanceTypes (organization_id, number, name, category_id) VALUES (" + appctx.getOrganizationId() + ", 0, 'Keine Zuordnung', 0);");
      appctx.getPersistencySession().executeJdbcCommand("UPDATE FinanceTypes SET id=0 WHERE number=0;");
    }
    if (items == null)
      return response;
    
    int[] idx = null;
    for (List<Object> item : items) {
      if (idx == null) {
        // the first item is the header row
        idx = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26 };
      } else {
        try {
          final Integer number = getInt(item.get(idx[0]));
          List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM FinanceTypes WHERE number = " + number + " AND organization_id = " + appctx.getOrganizationId() + ";");
          final boolean isInsert = (idList.size() == 0);
          Integer id = (isInsert) ? null : (Integer)idList.get(0).get(0);
          
          final Integer newNumber = getInt(item.get(idx[1]));
          final String name = getString(item.get(idx[2]));
          final boolean isActive = ("Y".equalsIgnoreCase(String.valueOf(item.get(idx[3]))));
          final String description = getString(item.get(idx[4]));
          final String image = getString(item.get(idx[5]));
          
          if ((id != null) && (id.intValue() == 0)) {
            response.add("FinanceType \"" + name + "\" (" + number + ") failed: Object (id=0) is reserved for system use.");
            continue; // skip invalid document
          };
          
          if (!isInsert) {
            final List<List<Object>> fixedList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT fixed_number FROM FinanceTypes WHERE number = " + number + " AND organization_id = " + appctx.getOrganizationId() + ";");
            final boolean isReservedNumber = ((fixedList.size() > 0) && ("Y".equals(fixedList.get(0).get(0))));
            if (isReservedNumber && (newNumber != null)) {
              response.add("FinanceType \"" + name + "\" (" + number + ") failed: Object number is reserved for system use and cannot be changed.");
              continue; // skip invalid document
            };
          }
          
          final Integer categoryNumber = getInt(item.get(idx[7]));
          idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM FinanceCategories WHERE number = " + categoryNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
          final Integer categoryId = (idList.size() == 0) ? null : (Integer)idList.get(0).get(0);
          if (categoryId == null) {
            response.add("FinanceType \"" + name + "\" (" + number + ") failed: Invalid FinanceCategory number " + item.get(idx[7]) + ".");
            continue; // skip invalid document
          }
          final String clearingfactor = getString(item.get(idx[8]));
          if (!("-1".equals(clearingfactor)) && !("0".equals(clearingfactor)) && !("1".equals(clearingfactor))) {
            response.add("FinanceType \"" + name + "\" (" + number + ") failed: Invalid clearing factor.");
            continue; // skip invalid document
          }
          
          final long clearingrelative = getDoubleConverted(appctx, item.get(idx[9]));
          final long clearingabsolute = getDoubleConverted(appctx, item.get(idx[10]));
          
          final String description1 = getString(item.get(idx[11]));
          final String description2 = getString(item.get(idx[12]));
          final String description3 = getString(item.get(idx[13]));
          final String description4 = getString(item.get(idx[14]));
          final String description5 = getString(item.get(idx[15]));
          
          final Integer sortNumber = getInt(item.get(idx[16]));
          
          Integer standardVDocId = 0;
          if (item.get(idx[17]) != null) {
            final Integer standardVDocNumber = getInt(item.get(idx[17]));
            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM VirtualDocuments WHERE number = " + standardVDocNumber + " AND document_type = 'BILL' AND organization_id = " + appctx.getOrganizationId() + ";");
            standardVDocId = (idList.size() == 0) ? null : (Integer)idList.get(0).get(0);
            if ((standardVDocNumber != 0) && (standardVDocNumber != null) && (standardVDocId == null)) {
              response.add("FinanceType \"" + name + "\" (" + number + ") failed: Invalid StandardBill number " + item.get(idx[17]) + ".");
              continue; // skip invalid document
            }
          }		  
          
          final long minimumamount = getDoubleConverted(appctx, item.get(idx[18]));
          final boolean canDrawback = ("Y".equalsIgnoreCase(String.valueOf(item.get(idx[19]))));
          final boolean isOpenAmountAllowed = ("Y".equalsIgnoreCase(String.valueOf(item.get(idx[20]))));
          final boolean isNegativeBalanceAllowed = ("Y".equalsIgnoreCase(String.valueOf(item.get(idx[21]))));
          final boolean isMixedUsageAllowed = ("Y".equalsIgnoreCase(String.valueOf(item.get(idx[22]))));
          final boolean isBookAfterAllowed = ("Y".equalsIgnoreCase(String.valueOf(item.get(idx[23]))));
          final boolean isAddInfoRequired = ("Y".equalsIgnoreCase(String.valueOf(item.get(idx[24]))));
          final String code = getString(item.get(idx[26]));
		  
          if (isInsert) {
            appctx.getPersistencySession().executeJdbcCommand("INSERT INTO FinanceTypes (organization_id, number, name, is_active"
              + ((description != null) ? ", description" : "")
              + ((image != null) ? ", image" : "")
              + ", category_id, clearing_factor, clearing_relative, clearing_absolute, description1, description2, description3, description4, description5, sort_number, default_vdoc_id, minimum_sales, can_drawback, open_amount_allowed, negative_balance_allowed, use_mixed_allowed, book_after_allowed, addinfo_required, code) VALUES(" 
              + appctx.getOrganizationId() + ", " + number + ", '" + StringEscapeUtils.escapeSql(name) + "', '" + (isActive ? "Y" : "N") + "'"
              + ((description != null) ? ", " + makeSqlString(getString(item.get(idx[4]))) : "")
              + ((image != null) ? ", " + makeSqlString(getString(item.get(idx[5]))) : "")
              + ", " + categoryId + ", " + clearingfactor
              + ", " + clearingrelative
              + ", " + clearingabsolute
              + ", " + makeSqlString(description1)
              + ", " + makeSqlString(description2)
              + ", " + makeSqlString(description3)
              + ", " + makeSqlString(description4)
              + ", " + makeSqlString(description5)
              + ", " + sortNumber
              + ", " + standardVDocId
              + ", " + minimumamount
              + ", " + (canDrawback ? "'Y'" : "'N'")
              + ", " + (isOpenAmountAllowed ? "'Y'" : "'N'")
              + ", " + (isNegativeBalanceAllowed ? "'Y'" : "'N'")
              + ", " + (isMixedUsageAllowed ? "'Y'" : "'N'")
              + ", " + (isBookAfterAllowed ? "'Y'" : "'N'") 
              + ", " + (isAddInfoRequired ? "'Y'" : "'N'")
              + ", " + makeSqlString(code)
              +  ");");
            
            id = (Integer)appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM FinanceTypes WHERE number = " + number + " AND organization_id = " + appctx.getOrganizationId() + ";").get(0).get(0);
          } else {
            appctx.getPersistencySession().executeJdbcCommand("UPDATE FinanceTypes SET version = version + 1, number = " + ((newNumber != null) ? newNumber : number) + ", name = '" + StringEscapeUtils.escapeSql(name) + "', is_active = '" + (isActive ? "Y" : "N") + "'"
              + ((description != null) ? ", description=" + makeSqlString(getString(item.get(idx[4]))) : "")
              + ((image != null) ? ", image=" + makeSqlString(getString(item.get(idx[5]))) : "")
              + ", category_id = " + categoryId
              + ", clearing_factor = " + clearingfactor
              + ", clearing_relative = " + clearingrelative
              + ", clearing_absolute = " + clearingabsolute
              + ", description1 = " + makeSqlString(description1)
              + ", description2 = " + makeSqlString(description2)
              + ", description3 = " + makeSqlString(description3)
              + ", description4 = " + makeSqlString(description4)
              + ", description5 = " + makeSqlString(description5)
              + ", sort_number = " + sortNumber
              + ", default_vdoc_id = " + standardVDocId
              + ", can_drawback = " + (canDrawback ? "'Y'" : "'N'")
              + ", open_amount_allowed = " + (isOpenAmountAllowed ? "'Y'" : "'N'")
              + ", negative_balance_allowed = " + (isNegativeBalanceAllowed ? "'Y'" : "'N'")
              + ", use_mixed_allowed = " + (isMixedUsageAllowed ? "'Y'" : "'N'")
              + ", book_after_allowed = " + (isBookAfterAllowed ? "'Y'" : "'N'") 
              + ", addinfo_required = " + (isAddInfoRequired ? "'Y'" : "'N'")
              + ", code = " + makeSqlString(code)
              + " WHERE id = " + id + " AND organization_id = " + appctx.getOrganizationId() + ";");
          }
          
          appctx.getPersistencySession().executeJdbcCommand("DELETE FROM FinancialServiceProviderAssociation WHERE financetype_id = " + id + " AND organization1_id = " + appctx.getOrganizationId() + ";");
          
          final List<String> providers = (List<String>)item.get(idx[25]);
          for (final String provider : providers) {
            final Integer providerNumber = getInt(provider);
            final List<List<Object>> prov = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM FinancialServiceProviders WHERE number = " + providerNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
            if (prov.size() == 0) {
              response.add("FinanceType \"" + name + "\" (" + number + ") failed: Invalid Provider number " + provider + ".");
              continue; // skip invalid provider
            }
            
            appctx.getPersistencySession().executeJdbcCommand("INSERT INTO FinancialServiceProviderAssociation (organization1_id, organization2_id, financetype_id, financialserviceprovider_id) VALUES ("
              + appctx.getOrganizationId() + ", " + appctx.getOrganizationId() + ", " + id + ", " + ((Integer)prov.get(0).get(0)).intValue() + ");");
          }
          
        } catch (final Exception exc) {
          exc.printStackTrace();
          response.add("FinanceType \"" + String.valueOf(item.get(idx[2])) + "\" (" + StringUtils.substringBefore(String.valueOf(item.get(idx[0])).replace(',', '.'), ".") + ") failed: "
            + ((exc.getCause() == null) ? exc.getMessage() : exc.getCause().getMessage()));
        }
      }
    }
    return response;
  }
  
  
  @Override
  public List<List<Object>> getGroupOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
    return getGroupOverview(appctx, objects, null, null);
  }
  
  
  @Override
  public List<List<Object>> getGroupOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
    final List<List<Object>> items = new ArrayList<List<Object>>();
    objects.put("groups.overview", items);
    
    final String rangeClause = buildRangeClause(range, "groups");
    final String queryClause = buildQueryClause(query, "groups");
    
    final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT groups.number, groups.name, groups.is_active"
      + " FROM Groups groups"
      + " WHERE groups.organization_id = " + appctx.getOrganizationId() + " " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " AND groups.id <> 0"
      + " ORDER BY groups.number ASC;");
    for (final List<Object> row : data) {
      final List<Object> item = new ArrayList<Object>();
      items.add(item);
      
      item.add(String.valueOf(row.get(0)));
      item.add(StringUtils.trimToEmpty((String)row.get(1)));
      item.add(getBoolean(appctx, row, 2));
    }
    return items;
  }
  
  
  @Override
  public List<List<Object>> getGroups(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
    return getGroups(appctx, objects, null, null);
  }
  
  
  @Override
  public List<List<Object>> getGroups(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
    List<List<Object>> permissions;
    List<String> permission;
    
    final List<List<Object>> items = new ArrayList<List<Object>>();
    objects.put("groups", items);
    
    final String rangeClause = buildRangeClause(range, "groups");
    final String queryClause = buildQueryClause(query, "groups");
    
    final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT groups.number, groups.name, groups.is_active, groups.description, groups.image, groups.id"
      + " FROM Groups groups"
      + " WHERE groups.organization_id = " + appctx.getOrganizationId() + " " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " AND groups.id <> 0"
      + " ORDER BY groups.number ASC;");
    for (final List<Object> row : data) {
      final List<Object> item = new ArrayList<Object>();
      items.add(item);
      
      item.add(String.valueOf(row.get(0)));
      item.add("");
      item.add(StringUtils.trimToEmpty((String)row.get(1)));
      item.add(getBoolean(appctx, row, 2));
      item.add(StringUtils.trimToEmpty((String)row.get(3)));
      item.add(StringUtils.trimToEmpty((String)row.get(4)));
      
      permissions = appctx.getPersistencySession().executeJdbcQueryArray("SELECT name FROM GroupPermissions WHERE organization_id = " + appctx.getOrganizationId() + " AND group_id = " + String.valueOf(row.get(5)) + ";");
      
      permission = new ArrayList<String>();
      for (final List<Object> p : permissions) {
        permission.add((String)p.get(0));
      }
      item.add(permission);
    }
    return items;
  }
  



  // groups
  // ----------------------------------------------------------------------------------

  @Override
  public List<String> setGroups(ApplicationContext appctx, Map<String,List<List<Object>>> objects) {
    
    List<String> response = new ArrayList<String>();
    List<List<Object>> items = objects.get("groups");
    if (items == null) return response;

    int[] idxMap = null;
  
    for (List<Object> item : items) {
      
      if (idxMap == null) {
        idxMap = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18,
            19, 20, 21, 22, 23, 24, 25 };
        continue;
      }
      
      try {
 
        Integer number = getInt(item.get(idxMap[0]));
        List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray(
            "SELECT id FROM Groups WHERE number = " + number + " AND organization_id = " + 
                appctx.getOrganizationId() + ";");
        boolean isInsert = idList.isEmpty(); 
        Integer id = isInsert ? null : (Integer) idList.get(0).get(0);
        Integer newNumber = getInt(item.get(idxMap[1]));
        String name = getString(item.get(idxMap[2]));
        boolean isActive = "Y".equalsIgnoreCase(String.valueOf(item.get(idxMap[3])));
        String description = getString(item.get(idxMap[4]));
        String image = getString(item.get(idxMap[5]));
        
        if (id != null && id.intValue() == 0) {
          response.add("Group \"" + name + "\" (" + number 
              + ") failed: Object (id=0) is reserved for system use.");
          continue; // reserved object.
        }

        if (!isInsert) {
          // reserved numbers may not be changed
          List<List<Object>> fixedList = appctx.getPersistencySession().executeJdbcQueryArray(
              "SELECT fixed_number FROM FinanceTypes WHERE number = " + number 
                  + " AND organization_id = " + appctx.getOrganizationId() + ";");
          boolean isReservedNumber = !fixedList.isEmpty()
              && "Y".equals(fixedList.get(0).get(0));
          if (isReservedNumber && newNumber != null) {
            response.add("FinanceType \"" + name + "\" (" + number 
                + ") failed: Object number is reserved for system use and cannot be changed.");
            continue; // reserved for system use.
          }
        }
        
        if (isInsert) {

          appctx.getPersistencySession().executeJdbcCommand("INSERT INTO Groups "
              + "(organization_id, number, name, is_active"
              + (description != null ? ", description" : "")
              + (image != null ? ", image" : "")
              + ") VALUES(" + appctx.getOrganizationId() + ", " + number + ", '"
              + StringEscapeUtils.escapeSql(name) + "', '" + (isActive ? "Y" : "N") + "'"
              + (description != null ? ", " + makeSqlString(getString(item.get(idxMap[4]))) : "")
              + (image != null ? ", " + makeSqlString(getString(item.get(idxMap[5]))) : "")
              + ");");
          
          id = (Integer) appctx.getPersistencySession().executeJdbcQueryArray(
            "SELECT id FROM Groups WHERE number = " + number + " AND organization_id = " + 
                appctx.getOrganizationId() + ";").get(0).get(0);
          
        } else {
          
          appctx.getPersistencySession().executeJdbcCommand("UPDATE Groups SET "
              + "version = version + 1, "
              + "number = " + (newNumber != null ? newNumber : number) + ", "
              + "name = '" + StringEscapeUtils.escapeSql(name) + "', "
              + "is_active = '" + (isActive ? "Y" : "N") + "'"
              + (description != null ? ", description=" + 
                  makeSqlString(getString(item.get(idxMap[4]))) : "")
              + (image != null ? ", image=" + makeSqlString(getString(item.get(idxMap[5]))) : "")
              + " WHERE id = " + id + " AND organization_id = " + appctx.getOrganizationId() + ";");
          
        }
      
        //  permissions 
        //
        @SuppressWarnings("unchecked")
        List<String> permissions = (List<String>) item.get(idxMap[6]); 
        if (id != 1 && permissions != null && !permissions.isEmpty()) {
          int nbr = 1;
          String sql = "INSERT INTO GroupPermissions (organization_id, group_id, "
              + "number, name) VALUES ";
          for (String permission : permissions) {
            sql += "(" + appctx.getOrganizationId() + ", " + id + "," + (nbr++) + ", '" 
                + StringEscapeUtils.escapeSql(permission) + "'), ";
          }
          sql = sql.substring(0, sql.length() - 2) + ";";          
          appctx.getPersistencySession().executeJdbcCommand("DELETE FROM GroupPermissions WHERE "
              + "organization_id = " + appctx.getOrganizationId() + " AND group_id = " + id + ";");
          appctx.getPersistencySession().executeJdbcCommand(sql);
        }
  
      } catch (Exception exc) {
        
        exc.printStackTrace();
        response.add("Group \"" + String.valueOf(item.get(idxMap[2])) + "\" (" +
            StringUtils.substringBefore(String.valueOf(item.get(idxMap[0])).replace(',', '.'), ".") 
            + ") failed: " + (exc.getCause() == null ? exc.getMessage() 
                : exc.getCause().getMessage()));
        
      }
      
    }
    
    return response;    
  }
  
  // users
  // ----------------------------------------------------------------------------------
  
  @Override
  public List<List<Object>> getUserOverview(ApplicationContext appctx, 
      Map<String,List<List<Object>>> objects) {
    
    return getUserOverview(appctx, objects, null, null);
  }

  @Override
  public List<List<Object>> getUserOverview(ApplicationContext appctx, 
      Map<String,List<List<Object>>> objects, String range, String query) {

    List<List<Object>> items = new ArrayList<List<Object>>();
    objects.put("users.overview", items);
    
    String rangeClause = buildRangeClause(range, "users");
    String queryClause = buildQueryClause(query, "users");

    List<List<Object>>  data = appctx.getPersistencySession().executeJdbcQueryArray(
      "SELECT users.number, users.name, users.is_active FROM Users users WHERE "
        + "users.organization_id = " + appctx.getOrganizationId() +
        StringUtils.trimToEmpty(rangeClause) + StringUtils.trimToEmpty(queryClause)
        + " AND users.id <> 0 ORDER BY users.number ASC;");
    
    for (List<Object> row : data) {
      List<Object> item = new ArrayList<Object>();
      items.add(item);
      item.add(String.valueOf(row.get(0)));
      item.add(StringUtils.trimToEmpty((String) row.get(1)));
      item.add(getBoolean(appctx, row, 2));
    }

    return items;
  }

  @Override
  public List<List<Object>> getUsers(ApplicationContext appctx, 
      Map<String,List<List<Object>>> objects) {
    
    return getUsers(appctx, objects, null, null);
  }

  @Override
  public List<List<Object>> getUsers(ApplicationContext appctx, 
      Map<String,List<List<Object>>> objects, String range, String query) {

    List<List<Object>> items = new ArrayList<List<Object>>();
    objects.put("users", items);

    String rangeClause = buildRangeClause(range, "users");
    String queryClause = buildQueryClause(query, "users");

    List<List<Object>>  data = appctx.getPersistencySession().executeJdbcQueryArray(
      "SELECT users.number, users.name, users.is_active, users.description, " +
          "users.image, users.username, users.password, groups.number AS groupnumber " +
          "FROM Users users JOIN Groups groups ON users.group_id = groups.id AND " +
          "users.organization_id = groups.organization_id WHERE users.organization_id = " + appctx.getOrganizationId() + " " +
        StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause)
        + " AND users.id <> 0 ORDER BY users.number ASC;");

    for (List<Object> row : data) {
      List<Object> item = new ArrayList<Object>();
      items.add(item);
      item.add(String.valueOf(row.get(0))); // number
      item.add(""); // new number
      item.add(StringUtils.trimToEmpty((String) row.get(1))); // name
      item.add(getBoolean(appctx, row, 2));
      item.add(StringUtils.trimToEmpty((String) row.get(3))); // description
      item.add(StringUtils.trimToEmpty((String) row.get(4))); // image
      item.add(StringUtils.trimToEmpty((String) row.get(5))); // username
      item.add(StringUtils.trimToEmpty((String) row.get(6))); // password
      item.add(String.valueOf(row.get(7))); // group number
    }

    return items;
  }  

  @Override
  public List<String> setUsers(ApplicationContext appctx, Map<String,List<List<Object>>> objects) {
    
    List<String> response = new ArrayList<String>();
    List<List<Object>> items = objects.get("users");
    if (items == null) return response;

    int[] idxMap = null;
  
    for (List<Object> item : items) {
      
      if (idxMap == null) {
        idxMap = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18,
            19, 20, 21, 22, 23, 24, 25 };
        continue;
      }
      
      try {
        
        Integer number = getInt(item.get(idxMap[0]));
        List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray(
            "SELECT id FROM Users WHERE number = " + number + " AND organization_id = " + 
                appctx.getOrganizationId() + ";");
        boolean isInsert = idList.isEmpty(); 
        Integer id = isInsert ? null : (Integer) idList.get(0).get(0);
        Integer newNumber = getInt(item.get(idxMap[1]));
        String name = getString(item.get(idxMap[2]));
        boolean isActive = "Y".equalsIgnoreCase(String.valueOf(item.get(idxMap[3])));
        String description = getString(item.get(idxMap[4]));
        String image = getString(item.get(idxMap[5]));
        String username = getString(item.get(idxMap[6]));
        String password = getString(item.get(idxMap[7]));
        Integer groupnumber = getInt(item.get(idxMap[8]));


        if (id != null && id.intValue() == 0) {
          response.add("User \"" + name + "\" (" + number 
              + ") failed: Object (id=0) is reserved for system use.");
          continue; // reserved object.
        }
                
        List<List<Object>> groupidlist = appctx.getPersistencySession().executeJdbcQueryArray(
            "SELECT id FROM Groups WHERE number = " + groupnumber + " AND organization_id = " + 
                appctx.getOrganizationId() + ";");
        if (groupidlist == null || groupidlist.isEmpty()) {
          response.add("User \"" + name + "\" (" + groupnumber 
                + ") failed: group does not exist.");
            continue; // no group found.
        }
        
        Integer groupid = (Integer) groupidlist.get(0).get(0);

        if (isInsert) {
        
          appctx.getPersistencySession().executeJdbcCommand("INSERT INTO Users "
              + "(organization_id, number, name, is_active"
              + (description != null ? ", description" : "")
              + (image != null ? ", image" : "")
              + ", username, password, group_id)"
              + " VALUES(" + appctx.getOrganizationId() + ", " + number + ", '"
              + StringEscapeUtils.escapeSql(name) + "', '" + (isActive ? "Y" : "N") + "'"
              + (description != null ? ", " + makeSqlString(description) : "")
              + (image != null ? ", " + makeSqlString(image) : "")
              + ", '" + StringEscapeUtils.escapeSql(username) + "', '" + StringEscapeUtils.escapeSql(password)
              + "', " + groupid + ");");
          
        
          id = (Integer) appctx.getPersistencySession().executeJdbcQueryArray(
            "SELECT id FROM Users WHERE number = " + number + " AND organization_id = " + 
                appctx.getOrganizationId() + ";").get(0).get(0);
          GlobalUser globalUser = AuthenticationManagerImpl.getInstance().getUser(username); 
          if (globalUser != null) {
                response.add("User \"" + name + "\" (" + groupnumber 
                        + ") failed: username already exists.");
                continue; // username is already existing.
          }
          if (globalUser == null) {
                  globalUser = AuthenticationManagerImpl.getInstance().insertGlobalUser(
          	                               appctx.getOrganization(), username);
              }
              ((GlobalUserImpl)globalUser).setOrganization(appctx.getOrganization());
              ((GlobalUserImpl)globalUser).setName(name);
              ((GlobalUserImpl)globalUser).setUsername(username);
              ((GlobalUserImpl)globalUser).setPassword(password);
              
              AuthenticationManagerImpl.getInstance().updateGlobalUser(globalUser);
              appctx.getPersistencySession().flush();
              appctx.getPersistencySession().executeJdbcCommand(
            		  "UPDATE Users SET version = version + 1, "
            		  + "globaluser_id = " + globalUser.getId() + " WHERE organization_id = " + appctx.getOrganizationId() + " AND id = " + id + ";\r\n");
          
        } else {

          String sqlcmd = "UPDATE Users SET "
              + "version = version + 1, "
              + "number = " + (newNumber != null ? newNumber : number) + ", "
              + "name = '" + StringEscapeUtils.escapeSql(name) + "', "
              + "is_active = '" + (isActive ? "Y" : "N") + "'"
              + (description != null ? ", description=" + 
                  makeSqlString(getString(item.get(idxMap[4]))) : "")
              + (image != null ? ", image=" + makeSqlString(getString(item.get(idxMap[5]))) : "")
              + ", username = '" + StringEscapeUtils.escapeSql(username) + "', password = '" + StringEscapeUtils.escapeSql(password) + "'"
              + ", group_id = " + groupid
              + " WHERE id = " + id + " AND organization_id = " + appctx.getOrganizationId() + ";";
          appctx.getPersistencySession().executeJdbcCommand(sqlcmd);
          
          User user = (User) (UserDao.getInstance()).read(appctx, id);
          GlobalUser globalUser = user.getGlobalUser();
          if (globalUser == null) {
                globalUser = AuthenticationManagerImpl.getInstance().insertGlobalUser(
                                       appctx.getOrganization(), username);
            }
            
            ((GlobalUserImpl)globalUser).setOrganization(appctx.getOrganization());
            ((GlobalUserImpl)globalUser).setName(name);
            ((GlobalUserImpl)globalUser).setUsername(username);
            ((GlobalUserImpl)globalUser).setPassword(password);
            
          AuthenticationManagerImpl.getInstance().updateGlobalUser(globalUser);
          appctx.getPersistencySession().flush();
          appctx.getPersistencySession().executeJdbcCommand(
              "UPDATE Users SET version = version + 1, "
              + "globaluser_id = " + globalUser.getId() + " WHERE organization_id = " + appctx.getOrganizationId() + " AND id = " + id + ";\r\n");
          
        }

      } catch (Exception exc) {
        
        exc.printStackTrace();
        response.add("User \"" + String.valueOf(item.get(idxMap[2])) + "\" (" +
            StringUtils.substringBefore(String.valueOf(item.get(idxMap[0])).replace(',', '.'), ".") 
            + ") failed: " + (exc.getCause() == null ? exc.getMessage() 
                : exc.getCause().getMessage()));
        
      }
      
    }
    
    return response;    
  }
  
  
  //VATS
   @Override
  public List<List<Object>> getVatOverview(ApplicationContext appctx, 
      Map<String,List<List<Object>>> objects) {
    
    return getVatOverview(appctx, objects, null, null);
  }

  @Override
  public List<List<Object>> getVatOverview(ApplicationContext appctx, 
      Map<String,List<List<Object>>> objects, String range, String query) {

    List<List<Object>> items = new ArrayList<List<Object>>();
    objects.put("vats.overview", items);
    
    String rangeClause = buildRangeClause(range, "vats");
    String queryClause = buildQueryClause(query, "vats");

    List<List<Object>>  data = appctx.getPersistencySession().executeJdbcQueryArray(
      "SELECT vats.number, vats.name, vats.is_active FROM Vats vats WHERE (vats.id <> 0) AND " 
      + "(vats.organization_id = " + appctx.getOrganizationId() + ") " +
        StringUtils.trimToEmpty(rangeClause) + StringUtils.trimToEmpty(queryClause) +
        "ORDER BY vats.number ASC;");
    
    for (List<Object> row : data) {
      List<Object> item = new ArrayList<Object>();
      items.add(item);
      item.add(String.valueOf(row.get(0)));
      item.add(StringUtils.trimToEmpty((String) row.get(1)));
      item.add(getBoolean(appctx, row, 2));
    }

    return items;
  }
  
  @Override
  public List<List<Object>> getVats(ApplicationContext appctx, 
      Map<String,List<List<Object>>> objects) {
    
    return getVats(appctx, objects, null, null);
  }


  @Override
  public List<List<Object>> getVats(ApplicationContext appctx, 
      Map<String,List<List<Object>>> objects, String range, String query) {

    List<List<Object>> items = new ArrayList<List<Object>>();
    objects.put("vats", items);

    String rangeClause = buildRangeClause(range, "vats");
    String queryClause = buildQueryClause(query, "vats");

    List<List<Object>>  data = appctx.getPersistencySession().executeJdbcQueryArray(
      "SELECT vats.number, vats.name, vats.is_active, vats.description, " +
        "vats.image, vats.factor, vats.label, vats.description1, " +
        "vats.description2, vats.description3, vats.description4, vats.description5 " +
        "FROM Vats vats WHERE (vats.id <> 0) AND " 
        + "(vats.organization_id = " + appctx.getOrganizationId() + ") " 
        + StringUtils.trimToEmpty(rangeClause) + " " 
        + StringUtils.trimToEmpty(queryClause)
        + " ORDER BY vats.number ASC;");

    for (List<Object> row : data) {
      List<Object> item = new ArrayList<Object>();
      items.add(item);
      item.add(String.valueOf(row.get(0))); // number
      item.add(""); // new number
      item.add(StringUtils.trimToEmpty((String) row.get(1))); // name
      item.add(getBoolean(appctx, row, 2));
      item.add(StringUtils.trimToEmpty((String) row.get(3))); // description
      item.add(StringUtils.trimToEmpty((String) row.get(4))); // image
      item.add(getFormattedDoubleXml(appctx, row, 5));
      item.add(StringUtils.trimToEmpty((String) row.get(6)));
      item.add(StringUtils.trimToEmpty((String) row.get(7)));
      item.add(StringUtils.trimToEmpty((String) row.get(8)));
      item.add(StringUtils.trimToEmpty((String) row.get(9)));
      item.add(StringUtils.trimToEmpty((String) row.get(10)));
      item.add(StringUtils.trimToEmpty((String) row.get(11)));     
    }

    return items;
  }



	@Override
	public List<String> setVats(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		List<String> response = new ArrayList();
		List<List<Object>> items = objects.get("vats");
		// ensure the reserved row with id 0 exists
		List<List<Object>> zero = (List) appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Vats WHERE id = 0 AND organization_id = " + appctx.getOrganizationId() + ";");
		if (zero.isEmpty()) {
			appctx.getPersistencySession().executeJdbcCommand("INSERT INTO Vats (organization_id, number, name) VALUES (" + appctx.getOrganizationId() + ", 0, 'Keine Zuordnung');");
			appctx.getPersistencySession().executeJdbcCommand("UPDATE Vats SET id=0 WHERE number=0;");
		}
		// nothing to store
		if (items == null)
			return response;
		int[] idxMap = null;
		for (List<Object> item : items) {
			try {
				// header row
				if (idxMap == null) {
					idxMap = new int[13];
					for (int i = 0; i < 13; i++)
						idxMap[i] = i;
					continue;
				}
				// key
				Integer number = getInt(item.get(idxMap[0]));
				// find associated object
				List<List<Object>> idList;
				boolean isInsert;
				Integer id;
				idList = (List) appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Vats WHERE number = " + number + " AND organization_id = " + appctx.getOrganizationId() + ";");
				isInsert = idList.isEmpty();
				id = isInsert ? null : (Integer) idList.get(0).get(0);
				Integer newNumber = getInt(item.get(idxMap[1]));
				String name = getString(item.get(idxMap[2]));
				boolean isActive = "Y".equalsIgnoreCase(String.valueOf(item.get(idxMap[3])));
				String description = getString(item.get(idxMap[4]));
				String image = getString(item.get(idxMap[5]));
				if (id != null && id.intValue() == 0 && newNumber != null) {
					response.add("Vat \"" + name + "\" (" + number + ") failed: Object (id=0) is reserved for system use.");
					continue;
				}
				// Vats
				long factor = getDoubleConverted(appctx, item.get(idxMap[6]));
				String label = getString(item.get(idxMap[7]));
				String description1 = getString(item.get(idxMap[8]));
				String description2 = getString(item.get(idxMap[9]));
				String description3 = getString(item.get(idxMap[10]));
				String description4 = getString(item.get(idxMap[11]));
				String description5 = getString(item.get(idxMap[12]));
				if (isInsert) {
					appctx.getPersistencySession().executeJdbcCommand("INSERT INTO Vats (organization_id, number, name, is_active" + (description != null ? ", description" : "") + (image != null ? ", image" : "") + ", factor, label, description1, description2, description3, description4, description5) " + "VALUES(" + appctx.getOrganizationId() + ", " + number + ", '" + StringEscapeUtils.escapeSql(name) + "', '" + (isActive ? "Y" : "N") + "'" + (description != null ? ", " + makeSqlString(getString(item.get(idxMap[4]))) : "") + (image != null ? ", " + makeSqlString(getString(item.get(idxMap[5]))) : "") + ", " + factor + ", " + makeSqlString(label) + ", " + makeSqlString(description1) + ", " + makeSqlString(description2) + ", " + makeSqlString(description3) + ", " + makeSqlString(description4) + ", " + makeSqlString(description5) + ");");
				} else {
					appctx.getPersistencySession().executeJdbcCommand("UPDATE Vats SET version = version + 1" + ", number = " + (newNumber != null ? newNumber : number) + ", name = '" + StringEscapeUtils.escapeSql(name) + "', is_active = '" + (isActive ? "Y" : "N") + "'" + (description != null ? ", description=" + makeSqlString(getString(item.get(idxMap[4]))) : "") + (image != null ? ", image=" + makeSqlString(getString(item.get(idxMap[5]))) : "") + ", label = " + makeSqlString(label) + ", description1 = " + makeSqlString(description1) + ", description2 = " + makeSqlString(description2) + ", description3 = " + makeSqlString(description3) + ", description4 = " + makeSqlString(description4) + ", description5 = " + makeSqlString(description5) + " WHERE id = " + id + " AND organization_id = " + appctx.getOrganizationId() + ";");
				}
			}
			// process exception
			catch (Exception exc) {
				exc.printStackTrace();
				response.add("Vat \"" + String.valueOf(item.get(idxMap[2])) + "\" (" + StringUtils.substringBefore(String.valueOf(item.get(idxMap[0])).replace(',', '.'), ".") + ") failed: " + (exc.getCause() == null ? exc.getMessage() : exc.getCause().getMessage()));
			}
		}
		// return response
		return response;
	}

	@Override
	public List<List<Object>> getMenuCardOverview(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		return getMenuCardOverview(appctx, objects, null, null);
	}

	@Override
	public List<List<Object>> getMenuCardOverview(ApplicationContext appctx, Map<String, List<List<Object>>> objects, String range, String query) {
		List<List<Object>> items = new ArrayList();
		// register response object
		objects.put("menucards.overview", items);
		// build Range query
		String rangeClause = buildRangeClause(range, "menucards");
		// build Search query
		String queryClause = buildQueryClause(query, "menucards");
		// build query
		List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT menucards.number, menucards.name, menucards.is_active " + "FROM MenuCards menucards " + "WHERE (menucards.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + StringUtils.trimToEmpty(queryClause) + "ORDER BY menucards.number ASC;");
		// convert data
		for (List<Object> row : data) {
			List<Object> item = new ArrayList();
			// number
			items.add(item);
			item.add(String.valueOf(row.get(0)));
			// name
			item.add(StringUtils.trimToEmpty((String) row.get(1)));
			// isActive
			item.add(getBoolean(appctx, row, 2));
		}
		return items;
	}

	@Override
	public List<List<Object>> getMenuCards(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		return getMenuCards(appctx, objects, null, null);
	}

	@Override
	public List<List<Object>> getMenuCards(ApplicationContext appctx, Map<String, List<List<Object>>> objects, String range, String query) {
		List<List<Object>> items = new ArrayList();
		// register response object
		objects.put("menucards", items);
		// build Range query
		String rangeClause = buildRangeClause(range, "menucards");
		// build Search query
		String queryClause = buildQueryClause(query, "menucards");
		// build query
		Integer prevNumber = null;
		List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT menucards.number, menucards.name, menucards.is_active, menucards.description, menucards.image, sites.number " + "FROM (MenuCards_Sites menucards_sites LEFT OUTER JOIN Sites sites ON (menucards_sites.organization2_id = sites.organization_id) AND (menucards_sites.site_id = sites.id)) " + "RIGHT OUTER JOIN MenuCards menucards ON (menucards_sites.menucard_id = menucards.id) AND (menucards_sites.organization1_id = menucards.organization_id) " + "WHERE (menucards.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " ORDER BY menucards.number ASC;");
		// convert data
		for (List<Object> row : data) {
			List<Object> item;
			// check for correlated data
			if (prevNumber != null && prevNumber.intValue() == ((Integer) row.get(0)).intValue()) {
				item = items.get(items.size() - 1);
				List<String> sites = (List) item.get(items.get(items.size() - 1).size() - 1);
				if (row.get(5) != null)
					sites.add(String.valueOf(row.get(5)));
				continue;
			}
			// number
			items.add(item = new ArrayList());
			item.add(String.valueOf(row.get(0)));
			prevNumber = (Integer) row.get(0);
			// ID, left empty
			item.add("");
			// name
			item.add(StringUtils.trimToEmpty((String) row.get(1)));
			// isActive
			item.add(getBoolean(appctx, row, 2));
			// description
			item.add(StringUtils.trimToEmpty((String) row.get(3)));
			// image
			item.add(StringUtils.trimToEmpty((String) row.get(4)));
			// sites
			List<String> sites = new ArrayList();
			item.add(sites);
			if (row.get(5) != null)
				sites.add(String.valueOf(row.get(5)));
		}
		return items;
	}

	@Override
	public List<String> setMenuCards(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		List<String> response = new ArrayList();
		List<List<Object>> items = objects.get("menucards");
		// ensure the reserved row with id 0 exists
		List<List<Object>> zero = (List) appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM MenuCards WHERE id = 0 AND organization_id = " + appctx.getOrganizationId() + ";");
		if (zero.isEmpty()) {
			appctx.getPersistencySession().executeJdbcCommand("INSERT INTO MenuCards (organization_id, number, name) VALUES (" + appctx.getOrganizationId() + ", 0, 'Keine Zuordnung');");
			appctx.getPersistencySession().executeJdbcCommand("UPDATE MenuCards SET id=0 WHERE number=0;");
		}
		// nothing to store
		if (items == null)
			return response;
		int[] idxMap = null;
		for (List<Object> item : items) {
			try {
				// header row
				if (idxMap == null) {
					idxMap = new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };
					continue;
				}
				// key
				Integer number = getInt(item.get(idxMap[0]));
				// find associated object
				List<List<Object>> idList;
				boolean isInsert;
				Integer id;
				idList = (List) appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM MenuCards WHERE number = " + number + " AND organization_id = " + appctx.getOrganizationId() + ";");
				isInsert = idList.isEmpty();
				id = isInsert ? null : (Integer) idList.get(0).get(0);
				Integer newNumber = getInt(item.get(idxMap[1]));
				String name = getString(item.get(idxMap[2]));
				boolean isActive = "Y".equalsIgnoreCase(String.valueOf(item.get(idxMap[3])));
				String description = getString(item.get(idxMap[4]));
				String image = getString(item.get(idxMap[5]));
				boolean isBankett = false;
				if (item.size() == 8)
					isBankett = "Y".equalsIgnoreCase(String.valueOf(item.get(idxMap[7])));
				if (id != null && id.intValue() == 0 && newNumber != null) {
					response.add("MenuCard \"" + name + "\" (" + number + ") failed: Object (id=0) is reserved for system use.");
					continue;
				}
				// MenuCards
				if (isInsert) {
					appctx.getPersistencySession().executeJdbcCommand("INSERT INTO MenuCards (organization_id, number, name, is_active" + ", is_bankett" + (description != null ? ", description" : "") + (image != null ? ", image" : "") + ") " + "VALUES(" + appctx.getOrganizationId() + ", " + number + ", '" + StringEscapeUtils.escapeSql(name) + "', '" + (isActive ? "Y" : "N") + "'" + ", '" + (isBankett ? "Y" : "N") + "'" + (description != null ? ", " + makeSqlString(getString(item.get(idxMap[4]))) : "") + (image != null ? ", " + makeSqlString(getString(item.get(idxMap[5]))) : "") + ");");
					id = (Integer) appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM MenuCards WHERE number = " + number + " AND organization_id = " + appctx.getOrganizationId() + ";").get(0).get(0);
				} else {
					appctx.getPersistencySession().executeJdbcCommand("UPDATE MenuCards SET version = version + 1" + ", number = " + (newNumber != null ? newNumber : number) + ", name = '" + StringEscapeUtils.escapeSql(name) + "', is_active = '" + (isActive ? "Y" : "N") + "'" + ", is_bankett = '" + (isBankett ? "Y" : "N") + "'" + (description != null ? ", description=" + makeSqlString(getString(item.get(idxMap[4]))) : "") + (image != null ? ", image=" + makeSqlString(getString(item.get(idxMap[5]))) : "") + " WHERE id = " + id + " AND organization_id = " + appctx.getOrganizationId() + ";");
				}
				// Sites
				appctx.getPersistencySession().executeJdbcCommand("DELETE FROM MenuCards_Sites WHERE menucard_id = " + id + " AND organization1_id = " + appctx.getOrganizationId() + ";");
				List<String> sites = (List) item.get(idxMap[6]);
				for (String site : sites) {
					// only plain numbers go into the query
					if (site == null || !site.trim().matches("-?\\d+(\\.\\d+)?")) {
						response.add("MenuCard \"" + name + "\" (" + number + ") failed: Invalid Site number " + site + ".");
						continue;
					}
					List<List<Object>> s = (List) appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Sites WHERE number = " + site + " AND organization_id = " + appctx.getOrganizationId() + ";");
					if (s.isEmpty()) {
						response.add("MenuCard \"" + name + "\" (" + number + ") failed: Invalid Site number " + site + ".");
						continue;
					}
					appctx.getPersistencySession().executeJdbcCommand("INSERT INTO MenuCards_Sites (organization1_id, organization2_id, menucard_id, site_id) VALUES (" + appctx.getOrganizationId() + ", " + appctx.getOrganizationId() + ", " + id + ", " + ((Integer) s.get(0).get(0)).intValue() + ");");
				}
			}
			// process exception
			catch (Exception exc) {
				exc.printStackTrace();
				response.add("MenuCard \"" + String.valueOf(item.get(idxMap[2])) + "\" (" + StringUtils.substringBefore(String.valueOf(item.get(idxMap[0])).replace(',', '.'), ".") + ") failed: " + (exc.getCause() == null ? exc.getMessage() : exc.getCause().getMessage()));
			}
		}
		// return response
		return response;
	}

	@Override
	public List<List<Object>> getSiteOverview(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		return getSiteOverview(appctx, objects, null, null);
	}

	@Override
	public List<List<Object>> getSiteOverview(ApplicationContext appctx, Map<String, List<List<Object>>> objects, String range, String query) {
		List<List<Object>> items = new ArrayList();
		// register response object
		objects.put("sites.overview", items);
		// build Range query
		String rangeClause = buildRangeClause(range, "sites");
		// build Search query
		String queryClause = buildQueryClause(query, "sites");
		// build query
		List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT sites.number, sites.name, sites.is_active " + "FROM Sites sites " + "WHERE (sites.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + StringUtils.trimToEmpty(queryClause) + "ORDER BY sites.number ASC;");
		// convert data
		for (List<Object> row : data) {
			List<Object> item = new ArrayList();
			// number
			items.add(item);
			item.add(String.valueOf(row.get(0)));
			// name
			item.add(StringUtils.trimToEmpty((String) row.get(1)));
			// isActive
			item.add(getBoolean(appctx, row, 2));
		}
		return items;
	}

	@Override
	public List<List<Object>> getSites(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		return getSites(appctx, objects, null, null);
	}

	@Override
	public List<List<Object>> getSites(ApplicationContext appctx, Map<String, List<List<Object>>> objects, String range, String query) {
		List<List<Object>> items = new ArrayList();
		// register response object
		objects.put("sites", items);
		// build Range query
		String rangeClause = buildRangeClause(range, "sites");
		// build Search query
		String queryClause = buildQueryClause(query, "sites");
		// build query
		List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT sites.number, sites.name, sites.is_active, sites.description, sites.image, sites.vat_level, sites.print_onhold, pricelevels.number, sites.code " + "FROM Sites sites " + "JOIN PriceLevels pricelevels ON (sites.pricelevel_id = pricelevels.id) AND (sites.organization_id = pricelevels.organization_id) " + "WHERE (sites.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " ORDER BY sites.number ASC;");
		// convert data
		for (List<Object> row : data) {
			List<Object> item = new ArrayList();
			// number
			items.add(item);
			item.add(String.valueOf(row.get(0)));
			// ID, left empty
			item.add("");
			// name
			item.add(StringUtils.trimToEmpty((String) row.get(1)));
			// isActive
			item.add(getBoolean(appctx, row, 2));
			// description
			item.add(StringUtils.trimToEmpty((String) row.get(3)));
			// image
			item.add(StringUtils.trimToEmpty((String) row.get(4)));
			// vatLevel
			item.add(String.valueOf(row.get(5)));
			// is_OnHold
			item.add(getBoolean(appctx, row, 6));
			// PriceLevel
			item.add(String.valueOf(row.get(7)));
			// code
			item.add(StringUtils.trimToEmpty((String) row.get(8)));
		}
		return items;
	}

	@Override
	public List<String> setSites(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		List<String> response = new ArrayList();
		List<List<Object>> items = objects.get("sites");
		// ensure the reserved row with id 0 exists
		List<List<Object>> zero = (List) appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Sites WHERE id = 0 AND organization_id = " + appctx.getOrganizationId() + ";");
		if (zero.isEmpty()) {
			appctx.getPersistencySession().executeJdbcCommand("INSERT INTO Sites (organization_id, number, name) VALUES (" + appctx.getOrganizationId() + ", 0, 'Keine Zuordnung');");
			appctx.getPersistencySession().executeJdbcCommand("UPDATE Sites SET id=0 WHERE number=0;");
		}
		// nothing to store
		if (items == null)
			return response;
		int[] idxMap = null;
		for (List<Object> item : items) {
			try {
				// header row
				if (idxMap == null) {
					idxMap = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
					continue;
				}
				// key
				Integer number = getInt(item.get(idxMap[0]));
				// find associated object
				List<List<Object>> idList;
				boolean isInsert;
				Integer id;
				idList = (List) appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Sites WHERE number = " + number + " AND organization_id = " + appctx.getOrganizationId() + ";");
				isInsert = idList.isEmpty();
				id = isInsert ? null : (Integer) idList.get(0).get(0);
				Integer newNumber = getInt(item.get(idxMap[1]));
				String name = getString(item.get(idxMap[2]));
				boolean isActive = "Y".equalsIgnoreCase(String.valueOf(item.get(idxMap[3])));
				String description = getString(item.get(idxMap[4]));
				String image = getString(item.get(idxMap[5]));
				if (id != null && id.intValue() == 0) {
					response.add("Site \"" + name + "\" (" + number + ") failed: Object (id=0) is reserved for system use.");
					continue;
				}
				// Sites
				Integer vatnumber = getInt(item.get(idxMap[6]));
				boolean isOnHold = "Y".equalsIgnoreCase(String.valueOf(item.get(idxMap[7])));
				Integer pricelevelId = 0;
				if (item.get(idxMap[8]) != null) {
					Integer pricelevelNumber = getInt(item.get(idxMap[8]));
					idList = (List) appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM PriceLevels WHERE number = " + pricelevelNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
					pricelevelId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);
					if (pricelevelNumber.intValue() != 0 && pricelevelNumber != null && pricelevelId == null) {
						response.add("Site \"" + name + "\" (" + number + ") failed: Invalid PriceLevel number " + item.get(idxMap[8]) + ".");
						continue;
					}
				}
				if (isInsert) {
					appctx.getPersistencySession().executeJdbcCommand("INSERT INTO Sites (organization_id, number, name, is_active" + (description != null ? ", description" : "") + (image != null ? ", image" : "") + ", vat_level, pricelevel_id, print_onhold, code) " + "VALUES(" + appctx.getOrganizationId() + ", " + number + ", '" + StringEscapeUtils.escapeSql(name) + "', '" + (isActive ? "Y" : "N") + "'" + (description != null ? ", " + makeSqlString(getString(item.get(idxMap[4]))) : "") + (image != null ? ", " + makeSqlString(getString(item.get(idxMap[5]))) : "") + ", " + vatnumber + ", " + pricelevelId + ", '" + (isOnHold ? "Y" : "N") + "', " + makeSqlString(getString(item.get(idxMap[9]))) + ");");
				} else {
					appctx.getPersistencySession().executeJdbcCommand("UPDATE Sites SET version = version + 1" + ", number = " + (newNumber != null ? newNumber : number) + ", name = '" + StringEscapeUtils.escapeSql(name) + "', is_active = '" + (isActive ? "Y" : "N") + "'" + (description != null ? ", description=" + makeSqlString(getString(item.get(idxMap[4]))) : "") + (image != null ? ", image=" + makeSqlString(getString(item.get(idxMap[5]))) : "") + ", vat_level = " + vatnumber + ", pricelevel_id = " + pricelevelId + ", print_onhold = '" + (isOnHold ? "Y" : "N") + "', code = " + makeSqlString(getString(item.get(idxMap[9]))) + " WHERE id = " + id + " AND organization_id = " + appctx.getOrganizationId() + ";");
				}
			}
			// process exception
			catch (Exception exc) {
				exc.printStackTrace();
				response.add("Site \"" + String.valueOf(item.get(idxMap[2])) + "\" (" + StringUtils.substringBefore(String.valueOf(item.get(idxMap[0])).replace(',', '.'), ".") + ") failed: " + (exc.getCause() == null ? exc.getMessage() : exc.getCause().getMessage()));
			}
		}
		// return response
		return response;
	}

	@Override
	public List<List<Object>> getArticleOverview(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		return getArticleOverview(appctx, objects, null, null);
	}




  /**
   * {@inheritDoc}
   */
  @Override
  public List<List<Object>> getArticleOverview(
      final ApplicationContext appctx,
      final Map<String, List<List<Object>>> objects,
      final String range,
      final String query) {
    final var items = new ArrayList<List<Object>>();
    objects.put("articles.overview", items);

    final var rangeClause = buildRangeClause(range, "salesarticles");
    final var queryClause = buildQueryClause(query, "salesarticles");
    final var sql = "SELECT "
      + "articles.number, "
      + "articles.name, "
      + "articles.is_active, "
      + "articles.type, "
      + "articles.allowed_split_always, "
      + "articles.allowed_negative_tender, "
      + "articles.colour "
      + "FROM SalesArticles articles "
      + "WHERE (articles.id <> 0) AND (articles.organization_id = " + appctx.getOrganizationId() + ") "
      + StringUtils.trimToEmpty(rangeClause)
      + " "
      + StringUtils.trimToEmpty(queryClause)
      + " ORDER BY articles.number ASC;";
    final var data = appctx.getPersistencySession().executeJdbcQueryArray(sql);
    for (final var row : data) {
      // Add article row:
      final var item = new ArrayList<>();
      items.add(item);
      item.add(String.valueOf(row.get(0))); // number
      item.add(StringUtils.trimToEmpty((String) row.get(1))); // name
      item.add(getBoolean(appctx, row,  2)); // is_active
      item.add(StringUtils.trimToEmpty((String) row.get(3))); // type
      item.add(getBoolean(appctx, row,  4)); // allowedSplitAlways
      item.add(getBoolean(appctx, row,  5)); // allowedNegativeTender
    }

    return items;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<List<Object>> getArticlesFlat(
      final ApplicationContext appctx,
      final Map<String, List<List<Object>>> objects) {
    return getArticlesFlat(appctx, objects, null, null);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<List<Object>> getArticlesFlat(
      final ApplicationContext appctx,
      final Map<String, List<List<Object>>> objects,
      final String range,
      final String query) {
    final var articles = new ArrayList<List<Object>>();
    objects.put("articles", articles);

    final var rangeClause = buildRangeClause(range, "salesarticles");
    final var queryClause = buildQueryClause(query, "salesarticles");
    final var sql = "SELECT "
      + "salesarticles.number, "
      + "salesarticles.name, "
      + "salesarticles.is_active, "
      + "salesarticles.description, "
      + "salesarticles.image, "
      + "salesarticles.type, "
      + "meccodes.number, "
      + "detailcategories.number, "
      + "vats.number, "
      + "vats_1.number, "
      + "virtualdocuments.number, "
      + "virtualdocuments_1.number, "
      + "virtualdocuments_2.number, "
      + "virtualdocuments_3.number, "
      + "virtualdocuments_4.number, "
      + "documents.number, "
      + "documents_1.number, "
      + "documents_2.number, "
      + "documents_3.number, "
      + "documents_4.number, "
      + "salesarticleprices.price1, "
      + "salesarticleprices.price2, "
      + "salesarticleprices.price3, "
      + "salesarticleprices.price4, "
      + "salesarticleprices.price5, "
      + "salesarticleprices.price6, "
      + "salesarticleprices.price_per_unit, "
      + "salesarticleprices.open_price, "
      + "salesarticleprices.weighting_article, "
      + "salesarticleprices.with_fax, "
      + "virtualdocuments_menubon.number, "
      + "documents_menubon.number, "
      + "salesarticles.allowed_split_always ,"
      + "salesarticles.allowed_negative_tender, "
      + "salesarticleprices.provision_free, "
      + "salesarticles.colour, "
      + "salesarticles.priority "
      + " FROM ((((((((((((((SalesArticles salesarticles"
      + " JOIN DetailCategories detailcategories ON (salesarticles.organization_id = detailcategories.organization_id) AND (salesarticles.detailcategory_id = detailcategories.id))"
      + " JOIN MecCodes meccodes ON (salesarticles.organization_id = meccodes.organization_id) AND (salesarticles.meccode_id = meccodes.id))"
      + " LEFT OUTER JOIN SalesArticlePrices salesarticleprices ON (salesarticleprices.organization_id = salesarticles.organization_id) AND (salesarticleprices.article_id = salesarticles.id))"
      + " LEFT OUTER JOIN Vats vats ON (salesarticleprices.vat1_id = vats.id) AND (salesarticleprices.organization_id = vats.organization_id))"
      + " LEFT OUTER JOIN Vats vats_1 ON (salesarticleprices.organization_id = vats_1.organization_id) AND (salesarticleprices.vat2_id = vats_1.id))"
      + " LEFT OUTER JOIN VirtualDocuments virtualdocuments ON (salesarticleprices.organization_id = virtualdocuments.organization_id) AND (salesarticleprices.vbon1_id = virtualdocuments.id))"
      + " LEFT OUTER JOIN VirtualDocuments virtualdocuments_1 ON (salesarticleprices.organization_id = virtualdocuments_1.organization_id) AND (salesarticleprices.vbon2_id = virtualdocuments_1.id))"
      + " LEFT OUTER JOIN VirtualDocuments virtualdocuments_4 ON (salesarticleprices.vbon5_id = virtualdocuments_4.id) AND (salesarticleprices.organization_id = virtualdocuments_4.organization_id))"
      + " LEFT OUTER JOIN VirtualDocuments virtualdocuments_2 ON (salesarticleprices.organization_id = virtualdocuments_2.organization_id) AND (salesarticleprices.vbon3_id = virtualdocuments_2.id))"
      + " LEFT OUTER JOIN VirtualDocuments virtualdocuments_3 ON (salesarticleprices.organization_id = virtualdocuments_3.organization_id) AND (salesarticleprices.vbon4_id = virtualdocuments_3.id))"
      + " LEFT OUTER JOIN Documents documents ON (salesarticleprices.organization_id = documents.organization_id) AND (salesarticleprices.bon1_id = documents.id))"
      + " LEFT OUTER JOIN Documents documents_1 ON (salesarticleprices.bon2_id = documents_1.id) AND (salesarticleprices.organization_id = documents_1.organization_id))"
      + " LEFT OUTER JOIN Documents documents_2 ON (salesarticleprices.organization_id = documents_2.organization_id) AND (salesarticleprices.bon3_id = documents_2.id))"
      + " LEFT OUTER JOIN Documents documents_4 ON (salesarticleprices.organization_id = documents_4.organization_id) AND (salesarticleprices.bon5_id = documents_4.id))"
      + " LEFT OUTER JOIN Documents documents_3 ON (salesarticleprices.bon4_id = documents_3.id) AND (salesarticleprices.organization_id = documents_3.organization_id)"
      + " LEFT OUTER JOIN VirtualDocuments virtualdocuments_menubon ON (salesarticleprices.organization_id = virtualdocuments_menubon.organization_id) AND (salesarticleprices.vcourse_bon_id = virtualdocuments_menubon.id)"
      + " LEFT OUTER JOIN Documents documents_menubon ON (salesarticleprices.course_bon_id = documents_menubon.id) AND (salesarticleprices.organization_id = documents_menubon.organization_id)"
      + " WHERE (salesarticles.id <> 0) AND (salesarticleprices.site_id = 0) AND (salesarticleprices.menucard_id = 0)"
      + " AND (salesarticles.organization_id = " + appctx.getOrganizationId() + ")"
      + " " + StringUtils.trimToEmpty(rangeClause)
      + " " + StringUtils.trimToEmpty(queryClause)
      + " ORDER BY salesarticles.number ASC;";
    final var data = appctx.getPersistencySession().executeJdbcQueryArray(sql);
    for (final var row : data) {
      // Add article row:
      final var article = new ArrayList<>();
      articles.add(article);
      article.add(String.valueOf(row.get(0))); // number
      article.add("");
      article.add(StringUtils.trimToEmpty((String) row.get(1))); // name
      article.add(getBoolean(appctx, row,  2)); // is_active
      article.add(StringUtils.trimToEmpty((String) row.get(3))); // description
      article.add(StringUtils.trimToEmpty((String) row.get(4))); // image
      article.add(StringUtils.trimToEmpty((String) row.get(5))); // type
      article.add(String.valueOf(row.get(6))); // meccode
      article.add(String.valueOf(row.get(7))); // detailcategory
      article.add(getValue(appctx, row,  8)); // vat1
      article.add(getValue(appctx, row,  9)); // vat2
      article.add(getValue(appctx, row,  10)); // vbon1
      article.add(getValue(appctx, row,  11)); // vbon2
      article.add(getValue(appctx, row,  12)); // vbon3
      article.add(getValue(appctx, row,  13)); // vbon4
      article.add(getValue(appctx, row,  14)); // vbon5
      article.add(getValue(appctx, row,  15)); // bon1
      article.add(getValue(appctx, row,  16)); // bon2
      article.add(getValue(appctx, row,  17)); // bon3
      article.add(getValue(appctx, row,  18)); // bon4
      article.add(getValue(appctx, row,  19)); // bon5
      article.add(getFormattedDouble(appctx, row,  20)); // price1
      article.add(getFormattedDouble(appctx, row,  21)); // price2
      article.add(getFormattedDouble(appctx, row,  22)); // price3
      article.add(getFormattedDouble(appctx, row,  23)); // price4
      article.add(getFormattedDouble(appctx, row,  24)); // price5
      article.add(getFormattedDouble(appctx, row,  25)); // price6
      article.add(getFormattedDouble(appctx, row,  26)); // price per unit
      article.add(getBoolean(appctx, row,  27)); // open price
      article.add(getBoolean(appctx, row,  28)); // weighting article
      article.add(getBoolean(appctx, row,  29)); // fax
      article.add(getValue(appctx, row,  30)); // vbon course
      article.add(getValue(appctx, row,  31)); // bon course
      article.add(getBoolean(appctx, row, 32)); // allowed_split_always
      article.add(getBoolean(appctx, row, 33)); // allowed_negative_tender
      article.add(getBoolean(appctx, row, 34)); // provisionFree

      Colour colour;
      try {
        colour = Colour.valueOf(StringUtils.trimToEmpty((String) row.get(35)));
      } catch (final Exception e) {
        colour = Colour.NOTSET;
      }
      article.add(colour.toString()); // colour
      article.add(String.valueOf(row.get(36))); // priority
    }

    return articles;
  }


  /**
 * Implementation der Replikationsschnittstelle
 */


	@Override
	public List<String> setArticlesFlat(ApplicationContext appctx,Map<String,List<List<Object>>> objects) {
		List<String> response = new ArrayList<String>();
	
		List<List<Object>> items = objects.get("articles");
		
		// make sure the reserved placeholder article (id=0) exists
		List<List<Object>> t = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM SalesArticles WHERE id = 0 AND organization_id = "+appctx.getOrganizationId()+";");
		// The insert cannot set id directly, so the row is inserted and then renumbered to id 0
		// through its article number 0.
		if (t.isEmpty()){
			appctx.getPersistencySession().executeJdbcCommand("INSERT INTO SalesArticles (organization_id, number, name, detailcategory_id, meccode_id) VALUES ("+appctx.getOrganizationId()+", 0, 'Keine Zuordnung', 0, 0);");
			// This update matches on number alone, across every organization, so any other row
			// with article number 0 is moved to id 0 as well.
			appctx.getPersistencySession().executeJdbcCommand("UPDATE SalesArticles SET id=0 WHERE number=0;");
		}
		
		
		if (items == null)
			return response;
		
		// Stays null until the first row has been seen; that first row is treated as the header
		// and never imported. The map is identity, so column k of a data row is field k.
		int[] idxMap = null;
		
		for(List<Object> item:items){
			// the first row is the header row
			if (idxMap == null)
				idxMap = new int[] {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37};
			else
			try {
				// Rows are matched to existing articles by the number in column 0 within the
				// current organization; an empty result means the row becomes an insert.
				Integer number = getInt(item.get(idxMap[0]));
				
				List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM SalesArticles WHERE number = "+number+" AND organization_id = "+appctx.getOrganizationId()+";");
				boolean isInsert = idList.isEmpty();
				Integer id = isInsert?null:(Integer)idList.get(0).get(0);
				
				// Column 1 renumbers an existing article; when it is null the update keeps the old
				// number, and inserts ignore it.
				Integer newNumber = getInt(item.get(idxMap[1]));
				
				
				String name = getString(item.get(idxMap[2]));
				
				boolean isActive = "Y".equalsIgnoreCase(String.valueOf(item.get(idxMap[3])));
				
				String description = getString(item.get(idxMap[4]));
				
				String image = getString(item.get(idxMap[5]));

				SalesArticleType type ;
				try {
					// An unknown or missing type name falls back to MAIN instead of failing the
					// row.
					type = SalesArticleType.valueOf(getString(item.get(idxMap[6])));
				} catch (Exception e){
					type = SalesArticleType.MAIN;
				}
				
				// The reserved id 0 row is never overwritten by an import row; it is created above
				// so that later lookups can point at it.
				if (id != null && id.intValue() == 0) {
					response.add("Article \""+name+"\" ("+number+") failed: Object (id=0) is reserved for system use.");
					continue;
				}
				
				// A row whose number is already used as a PLU number is rejected, whether it would
				// be an insert or an update.
				idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number FROM PluNumbers WHERE number = "+number+" AND organization_id = "+appctx.getOrganizationId()+";");
				if (!idList.isEmpty()) {
					response.add("Article \""+number+"\" ("+number+") failed: Artikelnumber in PluList ");
					continue;
				} 
				
				Integer mecNumber = getInt(item.get(idxMap[7]));
				
				idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM MecCodes WHERE number = "+mecNumber+" AND organization_id = "+appctx.getOrganizationId()+";");
				Integer mecId = idList.isEmpty()?null:(Integer)idList.get(0).get(0);
				
				if (mecId == null) {
					response.add("Article \""+name+"\" ("+number+") failed: Invalid MecCode number.");
					continue;
				}
				
				Integer dcatNumber = getInt(item.get(idxMap[8]));
				
				idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM DetailCategories WHERE number = "+dcatNumber+" AND organization_id = "+appctx.getOrganizationId()+";");
				Integer dcatId = idList.isEmpty()?null:(Integer)idList.get(0).get(0);
				
				if (dcatId == null) {
					response.add("Article \""+name+"\" ("+number+") failed: Invalid DetailCategory number.");
					continue;
				}
				
				// Columns 33 to 37 are read here, before the write, because the article row itself
				// stores these fields; only the exact value "Y", ignoring case, counts as true.
				boolean splittAllowed = "Y".equalsIgnoreCase(String.valueOf(item.get(idxMap[33])));
				boolean negativeTender = "Y".equalsIgnoreCase(String.valueOf(item.get(idxMap[34])));
				boolean provisionfree = "Y".equalsIgnoreCase(String.valueOf(item.get(idxMap[35])));
				Colour colour;
				try {
					// An unknown colour name falls back to NOTSET.
					colour = Colour.valueOf(String.valueOf(item.get(idxMap[36])));
				} catch (Exception e) {
					colour = Colour.NOTSET;
				}
				
				// Unboxing into an int makes a missing priority throw, and the catch below reports
				// the row as failed.
				int priority = getInt(item.get(idxMap[37]));
				
				// Description and image columns are only written when present, so a null value
				// leaves the stored value unchanged on update and the column default on insert.
				if (isInsert){
					String insert = "INSERT INTO SalesArticles (organization_id, number, name, is_active, allowed_split_always, allowed_negative_tender, colour, priority"+(description!=null?", description":"")+(image!=null?", image":"")+", type, meccode_id, detailcategory_id) VALUES ("+appctx.getOrganizationId()+", "+number+", '"+StringEscapeUtils.escapeSql(name)+"', '"+(isActive?"Y":"N")+"', '"+(splittAllowed?"Y":"N")+"', '"+(negativeTender?"Y":"N")+"', '"+colour.toString()+"', "+priority+(description!=null?", "+makeSqlString(getString(item.get(idxMap[4]))):"")+(image!=null?", "+makeSqlString(getString(item.get(idxMap[5]))):"")+", '"+type.name()+"', "+mecId+", "+dcatId+");";
					appctx.getPersistencySession().executeJdbcCommand(insert);
					
					// The generated id is read back by article number, which relies on numbers
					// being unique per organization.
					id = (Integer)appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM SalesArticles WHERE number = "+number+" AND organization_id = "+appctx.getOrganizationId()+";").get(0).get(0);
				}
				else {
					String update = "UPDATE SalesArticles SET version = version + 1, number = "+(newNumber!=null?newNumber:number)+", name = '"+StringEscapeUtils.escapeSql(name)+"', is_active = '"+(isActive?"Y":"N")+"'"+(description!=null?", description="+makeSqlString(getString(item.get(idxMap[4]))):"")+(image!=null?", image="+makeSqlString(getString(item.get(idxMap[5]))):"")+", type = '"+type.name()+"', meccode_id = "+mecId+", priority = "+priority+", colour = '"+colour.toString()+"', detailcategory_id = "+dcatId+", allowed_split_always = '"+(splittAllowed?"Y":"N")+"', allowed_negative_tender = '"+(negativeTender?"Y":"N")+"' WHERE id = "+id+" AND organization_id = "+appctx.getOrganizationId()+";";
					appctx.getPersistencySession().executeJdbcCommand(update);
				}
				
				// Only the default price row, with menucard 0 and site 0, is maintained by this
				// import. It is looked up after the article write so that a freshly inserted
				// article gets its new id here.
				t = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM SalesArticlePrices WHERE organization_id = "+appctx.getOrganizationId()+" AND article_id = "+id+" AND menucard_id = 0 AND site_id = 0;");
				
				Integer vat1Number = getInt(item.get(idxMap[9]));
				
				idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Vats WHERE number = "+vat1Number+" AND organization_id = "+appctx.getOrganizationId()+";");
				Integer vat1Id = idList.isEmpty()?null:(Integer)idList.get(0).get(0);
				
				// The article row has already been written at this point, so a failed VAT or bon
				// lookup leaves the article saved without a price row.
				if (vat1Id == null) {
					response.add("Article \""+name+"\" ("+number+") failed: Invalid Vat 1 number.");
					continue;
				}
				
				Integer vat2Number = getInt(item.get(idxMap[10]));
				
				idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Vats WHERE number = "+vat2Number+" AND organization_id = "+appctx.getOrganizationId()+";");
				Integer vat2Id = idList.isEmpty()?null:(Integer)idList.get(0).get(0);
				
				// VAT 2 is optional; an unknown number is stored as id 0 rather than failing the
				// row.
				if (vat2Id == null)
					vat2Id = 0;
				
				Integer vbon1Number = getInt(item.get(idxMap[11]));
				
				idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM VirtualDocuments WHERE number = "+vbon1Number+" AND document_type = 'BON' AND organization_id = "+appctx.getOrganizationId()+";");
				Integer vbon1Id = idList.isEmpty()?null:(Integer)idList.get(0).get(0);
				
				// An empty bon column is allowed and stores null; only a number that is given but
				// not found fails the row. The same rule holds for the other bon and menu bon
				// columns below.
				if (vbon1Number != null && vbon1Id == null) {
					response.add("Article \""+name+"\" ("+number+") failed: Invalid VBon 1 number.");
					continue;
				}
				
				Integer vbon2Number = getInt(item.get(idxMap[12]));
				
				idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM VirtualDocuments WHERE number = "+vbon2Number+" AND document_type = 'BON' AND organization_id = "+appctx.getOrganizationId()+";");
				Integer vbon2Id = idList.isEmpty()?null:(Integer)idList.get(0).get(0);
				
				if (vbon2Number != null && vbon2Id == null) {
					response.add("Article \""+name+"\" ("+number+") failed: Invalid VBon 2 number.");
					continue;
				}
				
				Integer vbon3Number = getInt(item.get(idxMap[13]));
				
				idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM VirtualDocuments WHERE number = "+vbon3Number+" AND document_type = 'BON' AND organization_id = "+appctx.getOrganizationId()+";");
				Integer vbon3Id = idList.isEmpty()?null:(Integer)idList.get(0).get(0);
				
				if (vbon3Number != null && vbon3Id == null) {
					response.add("Article \""+name+"\" ("+number+") failed: Invalid VBon 3 number.");
					continue;
				}
				
				Integer vbon4Number = getInt(item.get(idxMap[14]));
				
				idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM VirtualDocuments WHERE number = "+vbon4Number+" AND document_type = 'BON' AND organization_id = "+appctx.getOrganizationId()+";");
				Integer vbon4Id = idList.isEmpty()?null:(Integer)idList.get(0).get(0);
				
				if (vbon4Number != null && vbon4Id == null) {
					response.add("Article \""+name+"\" ("+number+") failed: Invalid VBon 4 number.");
					continue;
				}
				
				Integer vbon5Number = getInt(item.get(idxMap[15]));
				
				idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM VirtualDocuments WHERE number = "+vbon5Number+" AND document_type = 'BON' AND organization_id = "+appctx.getOrganizationId()+";");
				Integer vbon5Id = idList.isEmpty()?null:(Integer)idList.get(0).get(0);
				
				if (vbon5Number != null && vbon5Id == null) {
					response.add("Article \""+name+"\" ("+number+") failed: Invalid VBon 5 number.");
					continue;
				}
				
				Integer bon1Number = getInt(item.get(idxMap[16]));
				
				idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Documents WHERE number = "+bon1Number+" AND document_type = 'BON' AND organization_id = "+appctx.getOrganizationId()+";");
				Integer bon1Id = idList.isEmpty()?null:(Integer)idList.get(0).get(0);
				
				if (bon1Number != null && bon1Id == null) {
					response.add("Article \""+name+"\" ("+number+") failed: Invalid Bon 1 number.");
					continue;
				}
				
				Integer bon2Number = getInt(item.get(idxMap[17]));
				
				idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Documents WHERE number = "+bon2Number+" AND document_type = 'BON' AND organization_id = "+appctx.getOrganizationId()+";");
				Integer bon2Id = idList.isEmpty()?null:(Integer)idList.get(0).get(0);
				
				if (bon2Number != null && bon2Id == null) {
					response.add("Article \""+name+"\" ("+number+") failed: Invalid Bon 2 number.");
					continue;
				}
				
				Integer bon3Number = getInt(item.get(idxMap[18]));
				
				idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Documents WHERE number = "+bon3Number+" AND document_type = 'BON' AND organization_id = "+appctx.getOrganizationId()+";");
				Integer bon3Id = idList.isEmpty()?null:(Integer)idList.get(0).get(0);
				
				if (bon3Number != null && bon3Id == null) {
					response.add("Article \""+name+"\" ("+number+") failed: Invalid Bon 3 number.");
					continue;
				}
				
				Integer bon4Number = getInt(item.get(idxMap[19]));
				
				idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Documents WHERE number = "+bon4Number+" AND document_type = 'BON' AND organization_id = "+appctx.getOrganizationId()+";");
				Integer bon4Id = idList.isEmpty()?null:(Integer)idList.get(0).get(0);
				
				if (bon4Number != null && bon4Id == null) {
					response.add("Article \""+name+"\" ("+number+") failed: Invalid Bon 4 number.");
					continue;
				}
				
				Integer bon5Number = getInt(item.get(idxMap[20]));
				
				idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Documents WHERE number = "+bon5Number+" AND document_type = 'BON' AND organization_id = "+appctx.getOrganizationId()+";");
				Integer bon5Id = idList.isEmpty()?null:(Integer)idList.get(0).get(0);
				
				if (bon5Number != null && bon5Id == null) {
					response.add("Article \""+name+"\" ("+number+") failed: Invalid Bon 5 number.");
					continue;
				}
				
				Integer vmenubonNumber = getInt(item.get(idxMap[31]));
				
				idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM VirtualDocuments WHERE number = "+vmenubonNumber+" AND document_type = 'BON' AND organization_id = "+appctx.getOrganizationId()+";");
				Integer vmenubonId = idList.isEmpty()?null:(Integer)idList.get(0).get(0);
				
				if (vmenubonNumber != null && vmenubonId == null) {
					response.add("Article \""+name+"\" ("+number+") failed: Invalid VMenuBon  number.");
					continue;
				}
				
				Integer menubonNumber = getInt(item.get(idxMap[32]));
				
				idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Documents WHERE number = "+menubonNumber+" AND document_type = 'BON' AND organization_id = "+appctx.getOrganizationId()+";");
				Integer menubonId = idList.isEmpty()?null:(Integer)idList.get(0).get(0);
				
				if (menubonNumber != null && menubonId == null) {
					response.add("Article \""+name+"\" ("+number+") failed: Invalid MenuBon number.");
					continue;
				}
				
				// Prices are converted into whole long values by the shared helper before storing;
				// columns 21 to 27 are the six price levels and the unit price.
				long price1 = getDoubleConverted(appctx,item.get(idxMap[21]));
				long price2 = getDoubleConverted(appctx,item.get(idxMap[22]));
				long price3 = getDoubleConverted(appctx,item.get(idxMap[23]));
				long price4 = getDoubleConverted(appctx,item.get(idxMap[24]));
				long price5 = getDoubleConverted(appctx,item.get(idxMap[25]));
				long price6 = getDoubleConverted(appctx,item.get(idxMap[26]));
				long pricePerUnit = getDoubleConverted(appctx,item.get(idxMap[27]));
				boolean openPrice = "Y".equalsIgnoreCase(String.valueOf(item.get(idxMap[28])));
				boolean weight = "Y".equalsIgnoreCase(String.valueOf(item.get(idxMap[29])));
				boolean fax = "Y".equalsIgnoreCase(String.valueOf(item.get(idxMap[30])));
				// The insert or update choice uses the price lookup made before the VAT and bon
				// checks.
				if (t.isEmpty()){
					appctx.getPersistencySession().executeJdbcCommand("INSERT INTO SalesArticlePrices (organization_id, article_id, menucard_id, site_id, vat1_id, vat2_id, vbon1_id, vbon2_id, vbon3_id, vbon4_id, vbon5_id, vcourse_bon_id, bon1_id, bon2_id, bon3_id, bon4_id, bon5_id, course_bon_id, price1, price2, price3, price4, price5, price6, price_per_unit, open_price, weighting_article, with_fax, provision_free) VALUES ("+appctx.getOrganizationId()+", "+id+", 0, 0, "+vat1Id+", "+vat2Id+", "+vbon1Id+", "+vbon2Id+", "+vbon3Id+", "+vbon4Id+", "+vbon5Id+", "+vmenubonId+", "+bon1Id+", "+bon2Id+", "+bon3Id+", "+bon4Id+", "+bon5Id+", "+menubonId+", "+price1+", "+price2+", "+price3+", "+price4+", "+price5+", "+price6+", "+pricePerUnit+", '"+(openPrice?"Y":"N")+"', '"+(weight?"Y":"N")+"', '"+(fax?"Y":"N")+"', '"+(provisionfree?"Y":"N")+"')");
				}
				else {
					int pid = (Integer)t.get(0).get(0);	
					String up = 
								"UPDATE SalesArticlePrices SET version = version + 1"
								+ ", vat1_id = "+vat1Id
								+ ", vat2_id = "+vat2Id
								+ ", vbon1_id =  "+vbon1Id
								+ ", vbon2_id = "+vbon2Id
								+ ", vbon3_id = "+vbon3Id
								+ ", vbon4_id = "+vbon4Id
								+ ", vbon5_id = "+vbon5Id
								+ ", vcourse_bon_id = "+vmenubonId
								+ ", bon1_id = "+bon1Id
								+ ", bon2_id = "+bon2Id
								+ ", bon3_id = "+bon3Id
								+ ", bon4_id = "+bon4Id
								+ ", bon5_id = "+bon5Id
								+ ", course_bon_id = "+menubonId
								+ ", price1 = "+price1
								+ ", price2 = "+price2
								+ ", price3 = "+price3
								+ ", price4 = "+price4
								+ ", price5 = "+price5
								+ ", price6 = "+price6
								+ ", price_per_unit = "+pricePerUnit
								+ ", open_price = '"+(openPrice?"Y":"N")+"'"
								+ ", weighting_article = '"+(weight?"Y":"N")+"'"
								+ ", with_fax = '"+(fax?"Y":"N")+"'"
								+ " , provision_free = '"+(provisionfree?"Y":"N")+"' "
								+ " WHERE id = "+pid+" AND organization_id = "+appctx.getOrganizationId()+";";
					appctx.getPersistencySession().executeJdbcCommand(up);
				}	
			} catch (Exception e) {
				// Any exception affects only its own row; the loop carries on, and the message
				// reports the cause when one exists.
				e.printStackTrace();
				// The article number is echoed as raw text cut at the first decimal mark, so a
				// value such as 12,0 or 12.0 is shown as 12.
				response.add("Article \""+String.valueOf(item.get(idxMap[2]))+"\" ("+StringUtils.substringBefore(String.valueOf(item.get(idxMap[0])).replace(',','.'),".")+") failed: "+(e.getCause()==null?e.getMessage():e.getCause().getMessage()));
			} 
		}
	
		// The result holds only error messages; an empty list means every data row was stored.
		return response;
	}

	@Override
	public List<List<Object>> getArticles(ApplicationContext appctx, Map<String, List<List<Object>>> objects) 
	{
		// Delegates with both extra arguments null.
		return getArticles(appctx, objects, null, null);
	}




	@Override
	public List<List<Object>> getArticles(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
		final List<List<Object>> articles = new ArrayList<List<Object>>();
		objects.put("articles", articles);

		// Prepare SQL clauses
		final String range_clause = buildRangeClause(range, "salesarticles");
		final String query_clause = buildQueryClause(query, "salesarticles");

		// Query articles
		List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray(
			    "SELECT"
				+ " salesarticles.number"
				+ ", salesarticles.name"
				+ ", salesarticles.is_active"
				+ ", salesarticles.description"
				+ ", salesarticles.image"
				+ ", salesarticles.type"
				+ ", salesarticles.name1"
				+ ", salesarticles.name2"
				+ ", salesarticles.name3"
				+ ", salesarticles.name4"
				+ ", salesarticles.name5"
				+ ", salesarticles.description1"
				+ ", salesarticles.description2"
				+ ", salesarticles.description3"
				+ ", salesarticles.description4"
				+ ", salesarticles.description5"
				+ ", salesarticles.name_display"
				+ ", salesarticles.instructions"
				+ ", salesarticles.minusprice"
				+ ", salesarticles.locked"
				+ ", salesarticles.quantity_control_active"
				+ ", salesarticles.current_quantity"
				+ ", salesarticles.notification_quantity"
				+ ", salesarticles.standard_quantity_active"
				+ ", salesarticles.standard_quantity"
				+ ", meccodes.number"
				+ ", detailcategories.number"
				+ ", financetypes.number"
				+ ", sortorders.number"
				+ ", pricelevels.number"
				+ ", meccodes_1.number"
				+ ", salesarticles.allowed_split_always"
				+ ", salesarticles.allowed_negative_tender"
				+ ", salesarticles.colour"
				+ ", salesarticles.number1"
				+ ", salesarticles.number2"
				+ " FROM"
				+ " (((((("
				+ "SalesArticles salesarticles"
				+ " LEFT OUTER JOIN "
				+ "SortOrders sortorders"
				+ " ON (salesarticles.organization_id = sortorders.organization_id) AND (salesarticles.sortorder_id = sortorders.id)) "
				+ "LEFT OUTER JOIN "
				+ "MecCodes meccodes"
				+ " ON (salesarticles.organization_id = meccodes.organization_id) AND (salesarticles.meccode_id = meccodes.id)) "
				+ "LEFT OUTER JOIN "
				+ "DetailCategories detailcategories"
				+ " ON (salesarticles.organization_id = detailcategories.organization_id) AND (salesarticles.detailcategory_id = detailcategories.id)) "
				+ "LEFT OUTER JOIN "
				+ "FinanceTypes financetypes"
				+ " ON (salesarticles.organization_id = financetypes.organization_id) AND (salesarticles.financetype_id = financetypes.id)) "
				+ "LEFT OUTER JOIN "
				+ "PriceLevels pricelevels"
				+ " ON (salesarticles.organization_id = pricelevels.organization_id) AND (salesarticles.pricelevel_id = pricelevels.id)) "
				+ "LEFT OUTER JOIN "
				+ "MecCodes_SalesArticles meccodes_salesarticles"
				+ " ON (meccodes_salesarticles.organization2_id = salesarticles.organization_id) AND (meccodes_salesarticles.salesarticles_id = salesarticles.id)) "
				+ "LEFT OUTER JOIN "
				+ "MecCodes meccodes_1"
				+ " ON (meccodes_salesarticles.organization1_id = meccodes_1.organization_id) AND (meccodes_salesarticles.meccodes_id = meccodes_1.id)"
				+ " WHERE (salesarticles.id <> 0) AND (salesarticles.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(range_clause) + " "
				+ StringUtils.trimToEmpty(query_clause)
				+ " ORDER BY salesarticles.number ASC;");

		// Query prices
		final String sql = "SELECT"
				+ " salesarticles.number"
				+ ", sites.number"
				+ ", menucards.number"
				+ ", salesarticleprices.is_active"
				+ ", salesarticleprices.price1"
				+ ", salesarticleprices.price2"
				+ ", salesarticleprices.price3"
				+ ", salesarticleprices.price4"
				+ ", salesarticleprices.price5"
				+ ", salesarticleprices.price6"
				+ ", salesarticleprices.price7"
				+ ", salesarticleprices.price8"
				+ ", salesarticleprices.price9"
				+ ", salesarticleprices.price10"
				+ ", salesarticleprices.price11"
				+ ", salesarticleprices.price12"
				+ ", salesarticleprices.price13"
				+ ", salesarticleprices.price14"
				+ ", salesarticleprices.price15"
				+ ", salesarticleprices.price16"
				+ ", salesarticleprices.price17"
				+ ", salesarticleprices.price18"
				+ ", salesarticleprices.price19"
				+ ", salesarticleprices.price20"
				+ ", salesarticleprices.price_per_unit"
				+ ", salesarticleprices.price_fixed"
				+ ", salesarticleprices.pricemap1"
				+ ", salesarticleprices.pricemap2"
				+ ", salesarticleprices.pricemap3"
				+ ", salesarticleprices.pricemap4"
				+ ", salesarticleprices.pricemap5"
				+ ", salesarticleprices.pricemap6"
				+ ", salesarticleprices.pricemap7"
				+ ", salesarticleprices.pricemap8"
				+ ", salesarticleprices.pricemap9"
				+ ", salesarticleprices.pricemap10"
				+ ", salesarticleprices.pricemap11"
				+ ", salesarticleprices.pricemap12"
				+ ", salesarticleprices.pricemap13"
				+ ", salesarticleprices.pricemap14"
				+ ", salesarticleprices.pricemap15"
				+ ", salesarticleprices.pricemap16"
				+ ", salesarticleprices.pricemap17"
				+ ", salesarticleprices.pricemap18"
				+ ", salesarticleprices.pricemap19"
				+ ", salesarticleprices.pricemap20"
				+ ", salesarticleprices.open_price"
				+ ", salesarticleprices.weighting_article"
				+ ", salesarticleprices.with_fax"
				+ ", salesarticleprices.show_tenders"
				+ ", salesarticleprices.cancellationreason"
				+ ", salesarticleprices.manual_printing"
				+ ", salesarticleprices.preparation_time"
				+ ", salesarticleprices.bon_delay"
				+ ", salesarticleprices.controlling_time"
				+ ", salesarticleprices.rabatt_able"
				+ ", salesarticleddmodes.ddmode"
				+ ", terminals.number"
				+ ", waiters.number"
				+ ", vats.number"
				+ ", vats_1.number"
				+ ", stockarticles.number"
				+ ", documents.number"
				+ ", virtualdocuments.number"
				+ ", documents_1.number"
				+ ", virtualdocuments_1.number"
				+ ", documents_2.number"
				+ ", virtualdocuments_2.number"
				+ ", documents_3.number"
				+ ", virtualdocuments_3.number"
				+ ", documents_4.number"
				+ ", virtualdocuments_4.number"
				+ ", tags.number"
				+ ", salesarticles_1.number"
				+ ", salesarticles_2.number"
				+ ", salesarticleprices.id"
				+ ", virtualdocuments_menubon.number"
				+ ", documents_menubon.number"
				+ ", salesarticleprices.provision_free"
				+ " FROM"
				+ " (((((((((((((((((((((((("
				+ "SalesArticlePrices salesarticleprices"
				+ " JOIN SalesArticles salesarticles"
				+ " ON (salesarticleprices.organization_id = salesarticles.organization_id) AND (salesarticleprices.article_id = salesarticles.id)"
				+ ") LEFT OUTER JOIN Vats vats"
				+ " ON (salesarticleprices.vat1_id = vats.id) AND (salesarticleprices.organization_id = vats.organization_id)"
				+ ") LEFT OUTER JOIN SalesArticleDDModes salesarticleddmodes"
				+ " ON (salesarticleprices.organization_id = salesarticleddmodes.organization_id) AND (salesarticleprices.article_id = salesarticleddmodes.salesarticle_id) AND (salesarticleprices.menucard_id = salesarticleddmodes.menucard_id) AND (salesarticleprices.site_id = salesarticleddmodes.site_id)"
				+ ") LEFT OUTER JOIN Waiters waiters"
				+ " ON (salesarticleddmodes.waiter_id = waiters.id) AND (salesarticleddmodes.organization_id = waiters.organization_id)"
				+ ") LEFT OUTER JOIN Terminals terminals"
				+ " ON (salesarticleddmodes.organization_id = terminals.organization_id) AND (salesarticleddmodes.dd_id = terminals.id)"
				+ ") LEFT OUTER JOIN Tags_SalesArticlePrices tags_salesarticleprices"
				+ " ON (tags_salesarticleprices.organization2_id = salesarticleprices.organization_id) AND (tags_salesarticleprices.salesarticleprices_id = salesarticleprices.id)"
				+ ") LEFT OUTER JOIN Tags tags"
				+ " ON (tags_salesarticleprices.organization1_id = tags.organization_id) AND (tags_salesarticleprices.tag_id = tags.id)"
				+ ") LEFT OUTER JOIN TenderAssociation tenderassociation"
				+ " ON (tenderassociation.article_price_id = salesarticleprices.id) AND (tenderassociation.organization1_id = salesarticleprices.organization_id)"
				+ ") LEFT OUTER JOIN SalesArticles salesarticles_1"
				+ " ON (tenderassociation.organization2_id = salesarticles_1.organization_id) AND (tenderassociation.tender_article_id = salesarticles_1.id)"
				+ ") LEFT OUTER JOIN ChainAssociation chainassociation"
				+ " ON (chainassociation.article_price_id = salesarticleprices.id) AND (chainassociation.organization1_id = salesarticleprices.organization_id)"
				+ ") LEFT OUTER JOIN SalesArticles salesarticles_2"
				+ " ON (chainassociation.organization2_id = salesarticles_2.organization_id) AND (chainassociation.chain_article_id = salesarticles_2.id)"
				+ ") LEFT OUTER JOIN StockArticles stockarticles"
				+ " ON (salesarticleprices.organization_id = stockarticles.organization_id) AND (salesarticleprices.stockarticle_id = stockarticles.id)"
				+ ") LEFT OUTER JOIN Vats vats_1"
				+ " ON (salesarticleprices.organization_id = vats_1.organization_id) AND (salesarticleprices.vat2_id = vats_1.id)"
				+ ") LEFT OUTER JOIN VirtualDocuments virtualdocuments_1"
				+ " ON (salesarticleprices.organization_id = virtualdocuments_1.organization_id) AND (salesarticleprices.vbon2_id = virtualdocuments_1.id)"
				+ ") LEFT OUTER JOIN VirtualDocuments virtualdocuments_2"
				+ " ON (salesarticleprices.vbon3_id = virtualdocuments_2.id) AND (salesarticleprices.organization_id = virtualdocuments_2.organization_id)"
				+ ") LEFT OUTER JOIN VirtualDocuments virtualdocuments_3"
				+ " ON (salesarticleprices.organization_id = virtualdocuments_3.organization_id) AND (salesarticleprices.vbon4_id = virtualdocuments_3.id)"
				+ ") LEFT OUTER JOIN VirtualDocuments virtualdocuments_4"
				+ " ON (salesarticleprices.vbon5_id = virtualdocuments_4.id) AND (salesarticleprices.organization_id = virtualdocuments_4.organization_id)"
				+ ") LEFT OUTER JOIN Documents documents_1"
				+ " ON (salesarticleprices.organization_id = documents_1.organization_id) AND (salesarticleprices.bon2_id = documents_1.id)"
				+ ") LEFT OUTER JOIN Documents documents_2"
				+ " ON (salesarticleprices.bon3_id = documents_2.id) AND (salesarticleprices.organization_id = documents_2.organization_id)"
				+ ") LEFT OUTER JOIN Documents documents_3"
				+ " ON (salesarticleprices.organization_id = documents_3.organization_id) AND (salesarticleprices.bon4_id = documents_3.id)"
				+ ") JOIN MenuCards menucards"
				+ " ON (salesarticleprices.organization_id = menucards.organization_id) AND (salesarticleprices.menucard_id = menucards.id)"
				+ ") JOIN Sites sites"
				+ " ON (salesarticleprices.organization_id = sites.organization_id) AND (salesarticleprices.site_id = sites.id)"
				+ ") LEFT OUTER JOIN VirtualDocuments virtualdocuments"
				+ " ON (salesarticleprices.organization_id = virtualdocuments.organization_id) AND (salesarticleprices.vbon1_id = virtualdocuments.id)"
				+ ") LEFT OUTER JOIN Documents documents_4"
				+ " ON (salesarticleprices.bon5_id = documents_4.id) AND (salesarticleprices.organization_id = documents_4.organization_id)"
				+ ") LEFT OUTER JOIN Documents documents"
				+ " ON (salesarticleprices.organization_id = documents.organization_id) AND (salesarticleprices.bon1_id = documents.id)"
				+ " LEFT OUTER JOIN VirtualDocuments virtualdocuments_menubon"
				+ " ON (salesarticleprices.organization_id = virtualdocuments_menubon.organization_id) AND (salesarticleprices.vcourse_bon_id = virtualdocuments_menubon.id)"
				+ " LEFT OUTER JOIN Documents documents_menubon"
				+ " ON (salesarticleprices.course_bon_id = documents_menubon.id) AND (salesarticleprices.organization_id = documents_menubon.organization_id)"
				+ " WHERE "
				+ "(salesarticles.id <> 0) AND (salesarticles.organization_id = " + appctx.getOrganizationId() + ") "
				+ StringUtils.trimToEmpty(range_clause) + " "
				+ StringUtils.trimToEmpty(query_clause)
				+ " ORDER BY salesarticles.number ASC, sites.number ASC, menucards.number ASC;";

		final List<List<Object>> prices = appctx.getPersistencySession().executeJdbcQueryArray(sql);

		// Iterate through articles
		int i = 0, j = 0;
		Integer old_number = null;
		for (final List<Object> row : data) {

			// Same article as before => just attach MEC code
			if ((old_number != null) && old_number.equals(row.get(0))) {
				final List<Object> article = articles.get(articles.size() - 1);
				if (row.get(30) != null)
					((List<Object>) article.get(31)).add((Integer) row.get(30));
				continue;
			}

			// Otherwise fill field by field
			final List<Object> article = new ArrayList<Object>();
			articles.add(article);

			old_number = (Integer) row.get(j);
			article.add(String.valueOf(old_number));
			j++;

			article.add("");

			article.add(StringUtils.trimToEmpty((String) row.get(j++)));
			article.add(getBoolean(appctx, row, j++));
			article.add(StringUtils.trimToEmpty((String) row.get(j++)));
			article.add(StringUtils.trimToEmpty((String) row.get(j++)));
			article.add(StringUtils.trimToEmpty((String) row.get(j++)));
			article.add(StringUtils.trimToEmpty((String) row.get(j++)));
			article.add(StringUtils.trimToEmpty((String) row.get(j++)));
			article.add(StringUtils.trimToEmpty((String) row.get(j++)));
			article.add(StringUtils.trimToEmpty((String) row.get(j++)));
			article.add(StringUtils.trimToEmpty((String) row.get(j++)));
			article.add(StringUtils.trimToEmpty((String) row.get(j++)));
			article.add(StringUtils.trimToEmpty((String) row.get(j++)));
			article.add(StringUtils.trimToEmpty((String) row.get(j++)));
			article.add(StringUtils.trimToEmpty((String) row.get(j++)));
			article.add(StringUtils.trimToEmpty((String) row.get(j++)));
			article.add(StringUtils.trimToEmpty((String) row.get(j++)));
			article.add(StringUtils.trimToEmpty((String) row.get(j++)));
			article.add(getBoolean(appctx, row, j++));
			article.add(getBoolean(appctx, row, j++));
			article.add(getBoolean(appctx, row, j++));
			article.add(row.get(j++));
			article.add(row.get(j++));
			article.add(getBoolean(appctx, row, j++));
			article.add(row.get(j++));
			article.add(String.valueOf(row.get(j++)));
			article.add(String.valueOf(row.get(j++)));
			article.add(String.valueOf(row.get(j++)));
			article.add(String.valueOf(row.get(j++) != null ? (Integer) row.get(j - 1) : ""));
			article.add(String.valueOf(row.get(j++) != null ? (Integer) row.get(j - 1) : ""));

			article.add(new ArrayList<Object>());
			if (row.get(j) != null)
				((List<Object>) article.get(article.size() - 1)).add((Integer) row.get(j));
			j++;

			article.add(getBoolean(appctx, row, j++));
			article.add(getBoolean(appctx, row, j++));
			article.add("" + row.get(j++));
			article.add("" + row.get(j++));
			article.add("" + row.get(j++));

			final List<List<Object>> priceobjs = new ArrayList<List<Object>>();
			article.add(priceobjs);

			// Prepare price listing
			j = 0;
			for (; i < prices.size(); i++) {
				if (((Integer) prices.get(i).get(0)).intValue() != ((Integer) row.get(0)).intValue()) break;

				final List<Object> price = prices.get(i);
				boolean addnew = true;
				for (final List<Object> priceobj : priceobjs)
					if (priceobj.get(0).equals(String.valueOf(price.get(1)))) {
						if (priceobj.get(1).equals(String.valueOf(price.get(2)))) {
							addnew = false;
							break;
						}
					}

				// When an existing price object found => just enrich it
				if (!addnew) {
					final List<Object> priceobj = priceobjs.get(priceobjs.size() - 1);

					// Tags_Salesarticleprices
					final List<String> tags_salesarticleprices = (List<String>) priceobj.get(74);
					if ((price.get(72) != null) && !tags_salesarticleprices.contains(String.valueOf(price.get(72))))
						tags_salesarticleprices.add(String.valueOf(price.get(72)));

					// Tenderassociations
					final List<String> tends = (List<String>) priceobj.get(75);
					if ((price.get(73) != null) && !tends.contains(String.valueOf(price.get(73))))
						tends.add(String.valueOf(price.get(73)));

					// ChainAssociations
					final List<String> chainchas = (List<String>) priceobj.get(76);
					if ((price.get(74) != null) && !chainchas.contains(String.valueOf(price.get(74))))
						chainchas.add(String.valueOf(price.get(74)));

				} else {

					// When no existing price object => create one
					final List<Object> priceobj = new ArrayList<Object>();
					priceobjs.add(priceobj);

					priceobj.add(String.valueOf(price.get(1)));
					priceobj.add(String.valueOf(price.get(2)));

					priceobj.add(getBoolean(appctx, price, 3));

					int k;
					for (k = 4; k < 24; k++)
						priceobj.add(getFormattedDoubleXml(appctx, price, k));
					priceobj.add(getFormattedDoubleXml(appctx, price, k));
					priceobj.add(getFormattedDoubleXml(appctx, price, ++k));
					for (k++; k < 46; k++)
						priceobj.add(StringUtils.trimToEmpty((String) price.get(k)));
					priceobj.add(getBoolean(appctx, price, k));
					priceobj.add(getBoolean(appctx, price, ++k));
					priceobj.add(getBoolean(appctx, price, ++k));
					priceobj.add(getBoolean(appctx, price, ++k));
					priceobj.add(getBoolean(appctx, price, ++k));
					priceobj.add(getBoolean(appctx, price, ++k));
					priceobj.add(String.valueOf(price.get(++k)));
					priceobj.add(String.valueOf(price.get(++k)));
					priceobj.add(String.valueOf(price.get(++k)));
					priceobj.add(getBoolean(appctx, price, ++k));
					priceobj.add(StringUtils.trimToEmpty((String) price.get(++k)));

					priceobj.add(price.get(++k) != null ? String.valueOf(price.get(k)) : null);
					priceobj.add(price.get(++k) != null ? String.valueOf(price.get(k)) : null);
					priceobj.add(price.get(++k) != null ? String.valueOf(price.get(k)) : null);
					priceobj.add(price.get(++k) != null ? String.valueOf(price.get(k)) : null);
					priceobj.add(price.get(++k) != null ? String.valueOf(price.get(k)) : null);
					priceobj.add(price.get(++k) != null ? String.valueOf(price.get(k)) : null);
					priceobj.add(price.get(++k) != null ? String.valueOf(price.get(k)) : null);
					priceobj.add(price.get(++k) != null ? String.valueOf(price.get(k)) : null);
					priceobj.add(price.get(++k) != null ? String.valueOf(price.get(k)) : null);
					priceobj.add(price.get(++k) != null ? String.valueOf(price.get(k)) : null);
					priceobj.add(price.get(++k) != null ? String.valueOf(price.get(k)) : null);
					priceobj.add(price.get(++k) != null ? String.valueOf(price.get(k)) : null);
					priceobj.add(price.get(++k) != null ? String.valueOf(price.get(k)) : null);
					priceobj.add(price.get(++k) != null ? String.valueOf(price.get(k)) : null);
					priceobj.add(price.get(++k) != null ? String.valueOf(price.get(k)) : null);

					// Course bon documents and provision flag
					k = 75;
					priceobj.add(price.get(++k) != null ? String.valueOf(price.get(k)) : null);
					priceobj.add(price.get(++k) != null ? String.valueOf(price.get(k)) : null);
					priceobj.add(getBoolean(appctx, price, ++k));

					// Tags_Salesarticleprices
					final List<String> tags = new ArrayList<String>();
					priceobj.add(tags);
					if (price.get(72) != null)
						tags.add(String.valueOf(price.get(72)));

					// Tenders
					final List<String> tenders = new ArrayList<String>();
					priceobj.add(tenders);
					if (price.get(73) != null)
						tenders.add(String.valueOf(price.get(73)));

					// ChainArticles
					final List<String> chains = new ArrayList<String>();
					priceobj.add(chains);
					if (price.get(74) != null)
						chains.add(String.valueOf(price.get(74)));

					// Tendermecs
					final int id = (Integer) price.get(75);
					final List<String> tendermecs = new ArrayList<String>();
					priceobj.add(tendermecs);
					final List<List<Object>> tms = appctx.getPersistencySession().executeJdbcQueryArray("SELECT salesarticles.id, salesarticles.number, salesarticles.name FROM (TenderMecAssociation chainassociation JOIN MecCodes salesarticles ON (chainassociation.meccode_id = salesarticles.id) AND (chainassociation.organization2_id = salesarticles.organization_id)) JOIN SalesArticlePrices salesarticleprices ON (chainassociation.salesarticleprices_id = salesarticleprices.id) AND (chainassociation.organization1_id = salesarticleprices.organization_id) WHERE (salesarticleprices.id = " + id + " AND salesarticleprices.organization_id = " + appctx.getOrganizationId() + ") ORDER BY salesarticles.number ASC;");
					for (final List<Object> tm : tms)
						tendermecs.add(String.valueOf(tm.get(1)));

					// TenderExclusiveAssociations
					final List<String> tenderexclusion = new ArrayList<String>();
					priceobj.add(tenderexclusion);
					final List<List<Object>> tes = appctx.getPersistencySession().executeJdbcQueryArray("SELECT salesarticles.id, salesarticles.number, salesarticles.name FROM (TenderExclusiveAssociation chainassociation JOIN SalesArticles salesarticles ON (chainassociation.tender_article_id = salesarticles.id) AND (chainassociation.organization2_id = salesarticles.organization_id)) JOIN SalesArticlePrices salesarticleprices ON (chainassociation.article_price_id = salesarticleprices.id) AND (chainassociation.organization1_id = salesarticleprices.organization_id) WHERE (salesarticleprices.id = " + id + " AND salesarticleprices.organization_id = " + appctx.getOrganizationId() + ") ORDER BY salesarticles.number ASC;");
					for (final List<Object> te : tes)
						tenderexclusion.add(String.valueOf(te.get(1)));
				}
			}
		}

		return articles;
	}



  /**
 * Replicates sales articles for the organization in the context from row-based import data into
 * SalesArticles and its dependent tables, and returns one message per rejected article, price or
 * lookup; an empty list means every row was applied.
 */


    @Override
    public List<String> setArticles(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {

        final List<String> response = new ArrayList<>();
        final List<List<Object>> items = objects.get("articles");

        // Ensures the reserved article with id 0 and number 0 exists before any row is processed,
        // so references to detail category 0 and mec code 0 have a placeholder article to pair
        // with.
        final List<List<Object>> zero = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM SalesArticles WHERE id = 0 AND organization_id = " + appctx.getOrganizationId() + ";");
        if (zero.isEmpty()) {
            // The row is inserted with number 0 and then renumbered to id 0 by the next statement,
            // so the two commands must stay in this order.
            appctx.getPersistencySession().executeJdbcCommand("INSERT INTO SalesArticles (organization_id, number, name, detailcategory_id, meccode_id) VALUES (" + appctx.getOrganizationId() + ", 0, 'Keine Zuordnung', 0, 0);");
            // This update matches on number 0 without an organization filter, so it renumbers
            // every number-0 article of every organization to id 0.
            appctx.getPersistencySession().executeJdbcCommand("UPDATE SalesArticles SET id=0 WHERE number=0;");
        }

        // The reserved article is created even when no article rows are supplied, so the call is
        // never a pure no-op.
        if (items == null) {
            return response;
        }

        boolean firstLine = true;

        for (List<Object> item : items) {

            // The first row of the table is treated as column headers and never imported.
            if (firstLine) {
                firstLine = false;
                continue;
            }

            // Any exception in one row is reported for that row only and processing continues with
            // the next row, so a bad row never stops the batch.
            try {

                final Integer number = getInt(item.get(0));
                // An existing article is found by its number within the organization; no match
                // means the row becomes an insert.
                List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM SalesArticles WHERE number = " + number + " AND organization_id = " + appctx.getOrganizationId() + ";");
                final boolean isInsert = idList.isEmpty();
                // The id is cast straight to Integer, so the persistence layer must return id
                // columns as Integer or this row fails with a ClassCastException caught below.
                Integer id = isInsert ? null : (Integer) idList.get(0).get(0);

                final Integer newNumber = getInt(item.get(1));
                final String name = makeSqlString(getString(item.get(2)));
                // Only "Y" in any case counts as active; any other value, including null, is
                // stored as "N".
                final String isActive = makeSqlString("Y".equalsIgnoreCase(String.valueOf(item.get(3))) ? "Y" : "N");
                final String description = makeSqlString(getString(item.get(4)));
                final String image = makeSqlString(getString(item.get(5)));

                // A supplied new number that is already taken rejects the row before the
                // reserved-number check, so that message wins when both apply.
                if (newNumber != null) {
                    idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM SalesArticles WHERE number = " + newNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
                    if (!idList.isEmpty()) {
                        response.add("Article \"" + name + "\" (" + number + ") failed: new number is already in use.");
                        continue;
                    }
                }

                // Number 0 is reserved: a row that would touch the article with id 0 or rename to
                // number 0 is rejected.
                if ((id != null && id.intValue() == 0) || (newNumber != null && newNumber.intValue() == 0)) {
                    response.add("Article \"" + name + "\" (" + number + ") failed: Object (number=0) is reserved for system use.");
                    continue;
                }

                // Renumbering is refused; a new number is only accepted when it is null, 0 or
                // equal to the current number, and 0 was already rejected above.
                if (newNumber != null && newNumber.intValue() != 0 && !newNumber.equals(number)) {
                    response.add("Article \"" + name + "\" (" + number + ") failed: newNumber not supported for Articles.");
                    continue;
                }

                // Artikelnummer darf nicht in der PLU-Liste enthalten sein
                idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number FROM PluNumbers WHERE number = " + number + " AND organization_id = " + appctx.getOrganizationId() + ";");
                if (!idList.isEmpty()) {
                    response.add("Article \"" + number + "\" (" + number + ") failed: Artikelnumber in PluList ");
                    continue;
                }

                SalesArticleType type;
                try {
                    // An unknown or missing type name falls back to MAIN instead of failing the
                    // row.
                    type = SalesArticleType.valueOf(getString(item.get(6)));
                }
                catch (Exception exc) {
                    type = SalesArticleType.MAIN;
                }

                final String name1 = makeSqlString(getString(item.get(7)));
                final String name2 = makeSqlString(getString(item.get(8)));
                final String name3 = makeSqlString(getString(item.get(9)));
                final String name4 = makeSqlString(getString(item.get(10)));
                final String name5 = makeSqlString(getString(item.get(11)));
                final String description1 = makeSqlString(getString(item.get(12)));
                final String description2 = makeSqlString(getString(item.get(13)));
                final String description3 = makeSqlString(getString(item.get(14)));
                final String description4 = makeSqlString(getString(item.get(15)));
                final String description5 = makeSqlString(getString(item.get(16)));
                final String displayname = makeSqlString(getString(item.get(17)));
                final String instructions = makeSqlString(getString(item.get(18)));
                // For these four flags both "true" and "Y", in any case, mean "Y"; everything else
                // means "N".
                String isMinusPrice = makeSqlString(("true".equalsIgnoreCase(String.valueOf(item.get(19))) || "Y".equalsIgnoreCase(String.valueOf(item.get(19))) ? "Y" : "N"));
                String isLocked = makeSqlString(("true".equalsIgnoreCase(String.valueOf(item.get(20))) || "Y".equalsIgnoreCase(String.valueOf(item.get(20))) ? "Y" : "N"));
                String issplit = makeSqlString(("true".equalsIgnoreCase(String.valueOf(item.get(21))) || "Y".equalsIgnoreCase(String.valueOf(item.get(21))) ? "Y" : "N"));
                String isnegativeTender  = makeSqlString(("true".equalsIgnoreCase(String.valueOf(item.get(22))) || "Y".equalsIgnoreCase(String.valueOf(item.get(22))) ? "Y" : "N"));
                Colour colour;
                try {
                    // An unknown colour name, or the string "null" produced for a missing value,
                    // falls back to NOTSET.
                    colour = Colour.valueOf(String.valueOf(item.get(23)));
                }
                catch (Exception e) {
                    colour = Colour.NOTSET;
                }

                // These two values are kept raw until checkNumbers has validated them and are only
                // quoted for SQL afterwards.
                String number1 = getString(item.get(24));
                String number2 = getString(item.get(25));

                final String isQuantityControlActive = makeSqlString(("Y".equalsIgnoreCase(String.valueOf(item.get(26))) ? "Y" : "N"));
                // Quantities must arrive as Long; any other numeric type fails the row with a
                // ClassCastException. Null becomes 0.
                Long currentQuantity = (Long) item.get(27);
                currentQuantity = (currentQuantity != null ? currentQuantity.longValue() : 0L);
                Long notificationQuantity = (Long) item.get(28);
                notificationQuantity = (notificationQuantity != null ? notificationQuantity.longValue() : 0L);
                final String useStandardQuantity = makeSqlString(("Y".equalsIgnoreCase(String.valueOf(item.get(29))) ? "Y" : "N"));
                Long standardQuantity = (Long) item.get(30);
                standardQuantity = (standardQuantity != null ? standardQuantity.longValue() : 0L);

                // Mec code, detail category and finance type are mandatory lookups; a number
                // without a matching row rejects the article before anything is written.
                final Integer mecNumber = getInt(item.get(31));
                idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM MecCodes WHERE number = " + mecNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
                final Integer mecId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);
                if (mecId == null) {
                    response.add("Article \"" + name + "\" (" + number + ") failed: Invalid MecCode number.");
                    continue;
                }

                final Integer dcatNumber = getInt(item.get(32));
                idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM DetailCategories WHERE number = " + dcatNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
                final Integer dcatId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);
                if (dcatId == null) {
                    response.add("Article \"" + name + "\" (" + number + ") failed: Invalid DetailCategory number.");
                    continue;
                }

                final Integer fintypeNumber = getInt(item.get(33));
                idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM FinanceTypes WHERE number = " + fintypeNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
                final Integer fintypeId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);
                if (fintypeId == null) {
                    response.add("Article \"" + name + "\" (" + number + ") failed: Invalid FinanceType number.");
                    continue;
                }

                // Sort order and price level are optional: an unknown number is stored as a SQL
                // null instead of rejecting the row.
                final Integer sortorderNumber = getInt(item.get(34));
                idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM SortOrders WHERE number = " + sortorderNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
                final Integer sortorderId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

                final Integer pricelevelNumber = getInt(item.get(35));
                idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM PriceLevels WHERE number = " + pricelevelNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
                final Integer pricelevelId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

                try {
                    // Validated before any write, so a failing check leaves both the article and
                    // its prices untouched.
                    SalesArticleDao.getInstance().checkNumbers(appctx, number, number1, number2, isInsert, true);
                }
                catch (AmadeusConfigurationException e) {
                    response.add("Article \"" + name + "\" (" + number + ") failed: " + e.getMessage() + ".");
                    continue;
                }

                number1 = makeSqlString(number1);
                number2 = makeSqlString(number2);

                if (isInsert) {
                    appctx.getPersistencySession().executeJdbcCommand("INSERT INTO SalesArticles (organization_id, number, number1, number2, name, is_active, description, image, type, name1, name2, name3, name4, name5, description1, description2, description3, description4, description5, name_display, instructions, minusprice, locked, quantity_control_active, current_quantity, notification_quantity, standard_quantity_active, standard_quantity, meccode_id, detailcategory_id, financetype_id, sortorder_id, pricelevel_id, allowed_split_always, allowed_negative_tender, colour) VALUES (" + appctx.getOrganizationId() + ", " + number + ", " + number1 + ", " + number2 + ", " + name + ", " + isActive + ", " + description + ", " + image + ", '" + type.name() + "', " + name1 + ", " + name2 + ", " + name3 + ", " + name4 + ", " + name5 + ", " + description1 + ", " + description2 + ", " + description3 + ", " + description4 + ", " + description5 + ", " + displayname + ", " + instructions + ", " + isMinusPrice + ", " + isLocked + ", " + isQuantityControlActive + ", " + currentQuantity + ", " + notificationQuantity + ", " + useStandardQuantity + ", " + standardQuantity + ", " + mecId + ", " + dcatId + ", " + fintypeId + ", " + sortorderId + ", " + pricelevelId + ", " + issplit + ", " + isnegativeTender + ", '" + colour.toString() + "');");
                    // The new id is read back by number because the insert command returns no
                    // generated key; it relies on number being unique within the organization.
                    id = (Integer) appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM SalesArticles WHERE number = " + number + " AND organization_id = " + appctx.getOrganizationId() + ";").get(0).get(0);
                }
                else {

                    // Every column is overwritten from the row and the version counter is raised
                    // by one.
                    String sql = "UPDATE SalesArticles SET version = version + 1, number = " + number + ", number1 = " + number1 + ", number2 = " + number2 + ", name = " + name + ", is_active = " + isActive + ", description = " + description + ", image = " + image + ", type = '" + type.name() + "', name1 = " + name1 + ", name2 = " + name2 + ", name3 = " + name3 + ", name4 = " + name4 + ", name5 = " + name5 + ", description1 = " + description1 + ", description2 = " + description2 + ", description3 = " + description3 + ", description4 = " + description4 + ", description5 = " + description5 + ", name_display = " + displayname + ", instructions = " + instructions + ", minusprice = " + isMinusPrice + ", locked = " + isLocked + ", quantity_control_active = " + isQuantityControlActive + ", current_quantity = " + currentQuantity + ", notification_quantity = " + notificationQuantity + ", standard_quantity_active = " + useStandardQuantity + ", standard_quantity = " + standardQuantity + ", meccode_id = " + mecId + ", detailcategory_id = " + dcatId + ", financetype_id = " + fintypeId + ", sortorder_id = " + sortorderId + ", pricelevel_id = " + pricelevelId + ", allowed_split_always = " + issplit + ", \tallowed_negative_tender = " + isnegativeTender + " , colour = '" + colour.toString() + "' WHERE id = " + id + " AND organization_id = " + appctx.getOrganizationId() + ";";
                    appctx.getPersistencySession().executeJdbcCommand(sql);
                }

                // Mec-Zuordnungen bearbeiten

                final List<Integer> lookupMecs = (List<Integer>) item.get(36);
                // Lookup mec codes are only replaced when a non-empty list is given; null or empty
                // keeps the existing links.
                if (lookupMecs != null && !lookupMecs.isEmpty()) {

                    // Existing links are deleted before the new list is resolved, so an invalid
                    // number further down leaves the article with only the links added before it.
                    appctx.getPersistencySession().executeJdbcCommand("DELETE FROM MecCodes_SalesArticles WHERE salesarticles_id = " + id + " AND organization2_id = " + appctx.getOrganizationId());

                    final StringBuilder sb = new StringBuilder();
                    sb.append("INSERT INTO MecCodes_SalesArticles (meccodes_id, organization1_id, salesarticles_id, organization2_id) VALUES ");

                    for (final Integer nbr : lookupMecs) {
                        idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM MecCodes WHERE number = " + nbr + " AND organization_id = " + appctx.getOrganizationId() + ";");
                        final Integer lookupId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);
                        if (lookupId == null) {
                            response.add("Article \"" + name + "\" (" + number + ") failed: Invalid Lookup MecCode number " + nbr + ".");
                            // Stops at the first unknown number; the entries collected so far are
                            // still inserted below.
                            break;
                        }
                        sb.append("(" + lookupId + ", " + appctx.getOrganizationId() + ", " + id + ", " + appctx.getOrganizationId() + "), ");
                    }

                    // The builder ends with ", " only when at least one value tuple was added; the
                    // last two characters are cut to make a valid VALUES list, e.g. "... (5, 1, 9,
                    // 1), " becomes "... (5, 1, 9, 1);".
                    if (sb.toString().endsWith(", ")) {
                        appctx.getPersistencySession().executeJdbcCommand(sb.toString().substring(0, sb.toString().length() - 2) + ";");
                    }
                }

                // Preise bearbeiten

                final List<List<Object>> prices = (List<List<Object>>) item.get(37);

                // Prices are handled one by one, and a failure in one price is reported without
                // undoing the article or the other prices.
                if (prices != null && !prices.isEmpty()) {

                    for (final List<Object> price : prices) {

                        // Each price row has its own try block, so one bad price does not abort
                        // the remaining prices of the same article.
                        try {

                            Integer siteNumber = getInt(price.get(0));
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Sites WHERE number = " + siteNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            final Integer siteId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);
                            if (siteId == null) {
                                response.add("Article \"" + name + "\" (" + number + ") failed: Price has invalid site number " + siteNumber + ".");
                                continue;
                            }

                            final Integer menucardNumber = getInt(price.get(1));
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM MenuCards WHERE number = " + menucardNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            final Integer menucardId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

                            if (menucardId == null) {
                                response.add("Article \"" + name + "\" (" + number + ") failed: Price has invalid menucard number " + menucardNumber + ".");
                                continue;
                            }

                            // A price is keyed by article, site and menu card; a missing
                            // combination becomes an insert.
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM SalesArticlePrices WHERE article_id = " + id + " AND site_id = " + siteId + " AND menucard_id = " + menucardId + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            Integer priceId = null;
                            final boolean isPriceNew = idList.isEmpty();
                            if (!isPriceNew) {
                                priceId = (Integer) idList.get(0).get(0);
                            }

                            final String isPriceActive = makeSqlString(("Y".equalsIgnoreCase(String.valueOf(price.get(2))) ? "Y" : "N"));

                            // A price marked for deletion is skipped without touching the stored
                            // price, its DD mode or its links.
                            final boolean isDelete = "Y".equalsIgnoreCase(String.valueOf(price.get(3)));
                            if (isDelete) {
                                continue;
                            }

                            // Price strings are converted by makeSqlLong, which receives the
                            // context.
                            final String price1 = makeSqlLong(appctx, (String) price.get(4));
                            final String price2 = makeSqlLong(appctx, (String) price.get(5));
                            final String price3 = makeSqlLong(appctx, (String) price.get(6));
                            final String price4 = makeSqlLong(appctx, (String) price.get(7));
                            final String price5 = makeSqlLong(appctx, (String) price.get(8));
                            final String price6 = makeSqlLong(appctx, (String) price.get(9));
                            final String price7 = makeSqlLong(appctx, (String) price.get(10));
                            final String price8 = makeSqlLong(appctx, (String) price.get(11));
                            final String price9 = makeSqlLong(appctx, (String) price.get(12));
                            final String price10 = makeSqlLong(appctx, (String) price.get(13));
                            final String price11 = makeSqlLong(appctx, (String) price.get(14));
                            final String price12 = makeSqlLong(appctx, (String) price.get(15));
                            final String price13 = makeSqlLong(appctx, (String) price.get(16));
                            final String price14 = makeSqlLong(appctx, (String) price.get(17));
                            final String price15 = makeSqlLong(appctx, (String) price.get(18));
                            final String price16 = makeSqlLong(appctx, (String) price.get(19));
                            final String price17 = makeSqlLong(appctx, (String) price.get(20));
                            final String price18 = makeSqlLong(appctx, (String) price.get(21));
                            final String price19 = makeSqlLong(appctx, (String) price.get(22));
                            final String price20 = makeSqlLong(appctx, (String) price.get(23));
                            final String priceperunit = makeSqlLong(appctx, (String) price.get(24));
                            final String fixedprice = makeSqlLong(appctx, (String) price.get(25));

                            final String ddmapping1 = makeSqlString((String) price.get(26));
                            final String ddmapping2 = makeSqlString((String) price.get(27));
                            final String ddmapping3 = makeSqlString((String) price.get(28));
                            final String ddmapping4 = makeSqlString((String) price.get(29));
                            final String ddmapping5 = makeSqlString((String) price.get(30));
                            final String ddmapping6 = makeSqlString((String) price.get(31));
                            final String ddmapping7 = makeSqlString((String) price.get(32));
                            final String ddmapping8 = makeSqlString((String) price.get(33));
                            final String ddmapping9 = makeSqlString((String) price.get(34));
                            final String ddmapping10 = makeSqlString((String) price.get(35));
                            final String ddmapping11 = makeSqlString((String) price.get(36));
                            final String ddmapping12 = makeSqlString((String) price.get(37));
                            final String ddmapping13 = makeSqlString((String) price.get(38));
                            final String ddmapping14 = makeSqlString((String) price.get(39));
                            final String ddmapping15 = makeSqlString((String) price.get(40));
                            final String ddmapping16 = makeSqlString((String) price.get(41));
                            final String ddmapping17 = makeSqlString((String) price.get(42));
                            final String ddmapping18 = makeSqlString((String) price.get(43));
                            final String ddmapping19 = makeSqlString((String) price.get(44));
                            final String ddmapping20 = makeSqlString((String) price.get(45));

                            final boolean isOpenPrice = "Y".equalsIgnoreCase(String.valueOf(price.get(46)));
                            final boolean provisionfree = "Y".equalsIgnoreCase(String.valueOf(price.get(47)));
                            final boolean isWeightingArticle = "Y".equalsIgnoreCase(String.valueOf(price.get(48)));
                            final boolean isWithFax = "Y".equalsIgnoreCase(String.valueOf(price.get(49)));
                            final boolean isShowTender = "Y".equalsIgnoreCase(String.valueOf(price.get(50)));
                            final boolean isCancellationReason = "Y".equalsIgnoreCase(String.valueOf(price.get(51)));
                            final boolean isPrintOnHold = "Y".equalsIgnoreCase(String.valueOf(price.get(52)));

                            String preparationTime = (String) price.get(53);
                            // Blank, null or the literal "null" mean 0 for these three times, and
                            // the value must then be a plain decimal number.
                            if (StringUtils.trimToNull(preparationTime) == null || "null".equalsIgnoreCase(preparationTime)) {
                                preparationTime = "0";
                            }
                            preparationTime = toSqlNumber(preparationTime);

                            String bonDelay = (String) price.get(54);
                            if (StringUtils.trimToNull(bonDelay) == null || "null".equalsIgnoreCase(bonDelay)) {
                                bonDelay = "0";
                            }
                            bonDelay = toSqlNumber(bonDelay);

                            String controllingTime = (String) price.get(55);
                            if (StringUtils.trimToNull(controllingTime) == null || "null".equalsIgnoreCase(controllingTime)) {
                                controllingTime = "0";
                            }
                            controllingTime = toSqlNumber(controllingTime);

                            final boolean rabattable = "Y".equalsIgnoreCase(String.valueOf(price.get(56)));

                            final String ddMode = makeSqlString((String) price.get(57));
                            // The terminal number goes through toSqlNumber, so a non-numeric value
                            // throws and fails this price.
                            final String ddTerminal = toSqlNumber((String) price.get(58));
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Terminals WHERE number = " + ddTerminal + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            // An unknown terminal is stored as 0 rather than null, unlike the
                            // tapster and the other lookups, which fall back to null.
                            final Integer ddTerminalId = idList.isEmpty() ? 0 : (Integer) idList.get(0).get(0);

                            final String ddTapster = toSqlNumber((String) price.get(59));
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Waiters WHERE number = " + ddTapster + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            final Integer ddTapsterId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

                            final Integer vat1Number = getInt(price.get(60));
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Vats WHERE number = " + vat1Number + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            final Integer vat1Id = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

                            final Integer vat2Number = getInt(price.get(61));
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Vats WHERE number = " + vat2Number + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            final Integer vat2Id = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

                            final Integer stockArticleNumber = getInt(price.get(62));
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM StockArticles WHERE number = " + stockArticleNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            final Integer stockArticleId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

                            final Integer bon1Number = getInt(price.get(63));
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Documents WHERE number = " + bon1Number + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            final Integer bon1Id = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

                            final Integer vbon1Number = getInt(price.get(64));
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM VirtualDocuments WHERE number = " + vbon1Number + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            final Integer vbon1Id = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

                            final Integer bon2Number = getInt(price.get(65));
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Documents WHERE number = " + bon2Number + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            final Integer bon2Id = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

                            final Integer vbon2Number = getInt(price.get(66));
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM VirtualDocuments WHERE number = " + vbon2Number + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            final Integer vbon2Id = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

                            final Integer bon3Number = getInt(price.get(67));
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Documents WHERE number = " + bon3Number + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            final Integer bon3Id = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

                            final Integer vbon3Number = getInt(price.get(68));
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM VirtualDocuments WHERE number = " + vbon3Number + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            final Integer vbon3Id = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

                            final Integer bon4Number = getInt(price.get(69));
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Documents WHERE number = " + bon4Number + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            final Integer bon4Id = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

                            final Integer vbon4Number = getInt(price.get(70));
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM VirtualDocuments WHERE number = " + vbon4Number + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            final Integer vbon4Id = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

                            final Integer bon5Number = getInt(price.get(71));
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Documents WHERE number = " + bon5Number + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            final Integer bon5Id = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

                            final Integer vbon5Number = getInt(price.get(72));
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM VirtualDocuments WHERE number = " + vbon5Number + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            final Integer vbon5Id = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

                            // The course document is looked up in Documents and the virtual course
                            // in VirtualDocuments, the same tables as the bon slots.
                            final Integer courseNumber = getInt(price.get(73));
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Documents WHERE number = " + courseNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            final Integer courseId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

                            final Integer vcourseNumber = getInt(price.get(74));
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM VirtualDocuments WHERE number = " + vcourseNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            final Integer vcourseId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

                            if (isPriceNew) {
                                appctx.getPersistencySession().executeJdbcCommand("INSERT INTO SalesArticlePrices (organization_id, article_id, site_id, menucard_id, is_active, price1, price2, price3, price4, price5, price6, price7, price8, price9, price10, price11, price12, price13, price14, price15, price16, price17, price18, price19, price20, price_per_unit, price_fixed, pricemap1, pricemap2, pricemap3, pricemap4, pricemap5, pricemap6, pricemap7, pricemap8, pricemap9, pricemap10, pricemap11, pricemap12, pricemap13, pricemap14, pricemap15, pricemap16, pricemap17, pricemap18, pricemap19, pricemap20, open_price, weighting_article, with_fax, show_tenders, cancellationreason, manual_printing, preparation_time, bon_delay, controlling_time, vat1_id, vat2_id, stockarticle_id, bon1_id, vbon1_id, bon2_id, vbon2_id, bon3_id, vbon3_id, bon4_id, vbon4_id, bon5_id, vbon5_id, course_bon_id, vcourse_bon_id, provision_free, rabatt_able ) VALUES (" + appctx.getOrganizationId() + ", " + id + ", " + siteId + ", " + menucardId + ", " + isPriceActive + ", " + price1 + ", " + price2 + ", " + price3 + ", " + price4 + ", " + price5 + ", " + price6 + ", " + price7 + ", " + price8 + ", " + price9 + ", " + price10 + ", " + price11 + ", " + price12 + ", " + price13 + ", " + price14 + ", " + price15 + ", " + price16 + ", " + price17 + ", " + price18 + ", " + price19 + ", " + price20 + ", " + priceperunit + ", " + fixedprice + ", " + ddmapping1 + ", " + ddmapping2 + ", " + ddmapping3 + ", " + ddmapping4 + ", " + ddmapping5 + ", " + ddmapping6 + ", " + ddmapping7 + ", " + ddmapping8 + ", " + ddmapping9 + ", " + ddmapping10 + ", " + ddmapping11 + ", " + ddmapping12 + ", " + ddmapping13 + ", " + ddmapping14 + ", " + ddmapping15 + ", " + ddmapping16 + ", " + ddmapping17 + ", " + ddmapping18 + ", " + ddmapping19 + ", " + ddmapping20 + ", " + makeSqlString(isOpenPrice ? "Y" : "N") + ", " + makeSqlString(isWeightingArticle ? "Y" : "N") + ", " + makeSqlString(isWithFax ? "Y" : "N") + ", " + makeSqlString(isShowTender ? "Y" : "N") + ", " + makeSqlString(isCancellationReason ? "Y" : "N") + ", " + makeSqlString(isPrintOnHold ? "Y" : "N") + ", " + preparationTime + ", " + bonDelay + ", " + controllingTime + ", " + vat1Id + ", " + vat2Id + ", " + stockArticleId + ", " + bon1Id + ", " + vbon1Id + ", " + bon2Id + ", " + vbon2Id + ", " + bon3Id + ", " + vbon3Id + ", " + bon4Id + ", " + vbon4Id + ", " + bon5Id + ", " + vbon5Id + ", " + courseId + ", " + vcourseId + "," + (provisionfree ? "'Y', " : "'N', ") + (rabattable ? "'Y'" : "'N'") + ");");
                                // The new price id is read back by article, site and menu card;
                                // every link table below is keyed by it.
                                priceId = (Integer) appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM SalesArticlePrices WHERE article_id = " + id + " AND site_id = " + siteId + " AND menucard_id = " + menucardId + " AND organization_id = " + appctx.getOrganizationId() + ";").get(0).get(0);
                            }
                            else {
                                // The update sets site and menu card to the same values used to
                                // find the row, so the price keeps its key.
                                appctx.getPersistencySession().executeJdbcCommand("UPDATE SalesArticlePrices SET version = version + 1, is_active = " + isPriceActive + ", site_id = " + siteId + ", menucard_id = " + menucardId + ", price1 = " + price1 + ", price2 = " + price2 + ", price3 = " + price3 + ", price4 = " + price4 + ", price5 = " + price5 + ", price6 = " + price6 + ", price7 = " + price7 + ", price8 = " + price8 + ", price9 = " + price9 + ", price10 = " + price10 + ", price11 = " + price11 + ", price12 = " + price12 + ", price13 = " + price13 + ", price14 = " + price14 + ", price15 = " + price15 + ", price16 = " + price16 + ", price17 = " + price17 + ", price18 = " + price18 + ", price19 = " + price19 + ", price20 = " + price20 + ", price_per_unit = " + priceperunit + ", price_fixed = " + fixedprice + ", pricemap1 = " + ddmapping1 + ", pricemap2 = " + ddmapping2 + ", pricemap3 = " + ddmapping3 + ", pricemap4 = " + ddmapping4 + ", pricemap5 = " + ddmapping5 + ", pricemap6 = " + ddmapping6 + ", pricemap7 = " + ddmapping7 + ", pricemap8 = " + ddmapping8 + ", pricemap9 = " + ddmapping9 + ", pricemap10 = " + ddmapping10 + ", pricemap11 = " + ddmapping11 + ", pricemap12 = " + ddmapping12 + ", pricemap13 = " + ddmapping13 + ", pricemap14 = " + ddmapping14 + ", pricemap15 = " + ddmapping15 + ", pricemap16 = " + ddmapping16 + ", pricemap17 = " + ddmapping17 + ", pricemap18 = " + ddmapping18 + ", pricemap19 = " + ddmapping19 + ", pricemap20 = " + ddmapping20 + ", open_price = " + makeSqlString(isOpenPrice ? "Y" : "N") + ", weighting_article = " + makeSqlString(isWeightingArticle ? "Y" : "N") + ", with_fax = " + makeSqlString(isWithFax ? "Y" : "N") + ", show_tenders = " + makeSqlString(isShowTender ? "Y" : "N") + ", cancellationreason = " + makeSqlString(isCancellationReason ? "Y" : "N") + ", manual_printing = " + makeSqlString(isPrintOnHold ? "Y" : "N") + ", preparation_time = " + preparationTime + ", bon_delay = " + bonDelay + ", controlling_time = " + controllingTime + ", vat1_id = " + vat1Id + ", vat2_id = " + vat2Id + ", stockarticle_id = " + stockArticleId + ", bon1_id = " + bon1Id + ", vbon1_id = " + vbon1Id + ", bon2_id = " + bon2Id + ", vbon2_id = " + vbon2Id + ", bon3_id = " + bon3Id + ", vbon3_id = " + vbon3Id + ", bon4_id = " + bon4Id + ", vbon4_id = " + vbon4Id + ", bon5_id = " + bon5Id + ", vbon5_id = " + vbon5Id + ", \tvcourse_bon_id = " + vcourseId + ", \tcourse_bon_id = " + courseId + ", provision_free = " + (provisionfree ? "'Y'" : "'N'") + ", \trabatt_able = " + (rabattable ? "'Y'" : "'N'") + " WHERE id = " + priceId + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            }

                            //Anlegen der Einträge auf SalesArticleDDModes

                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM SalesArticleDDModes WHERE salesarticle_id = " + id + " AND site_id = " + siteId + " AND menucard_id = " + menucardId + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            if (idList.isEmpty()) {
                                appctx.getPersistencySession().executeJdbcCommand("INSERT INTO SalesArticleDDModes (organization_id, is_active, salesarticle_id, site_id, menucard_id, ddmode, dd_id, waiter_id) VALUES (" + appctx.getOrganizationId() + ", " + isPriceActive + ", " + id + ", " + siteId + ", " + menucardId + ", " + ddMode + ", " + ddTerminalId + ", " + ddTapsterId + ");");
                            }
                            else {
                                appctx.getPersistencySession().executeJdbcCommand("UPDATE SalesArticleDDModes SET version = version + 1, is_active = " + isPriceActive + ", ddmode = " + ddMode + ", dd_id = " + ddTerminalId + ", waiter_id = " + ddTapsterId + " WHERE id = " + idList.get(0).get(0) + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            }

                            // Tag-Zuordnungen an Preise
                            final List<String> tags = (List<String>) price.get(75);

                            // Tag links are always deleted, so a null or empty tag list removes
                            // every tag from this price, unlike the article's mec links.
                            appctx.getPersistencySession().executeJdbcCommand("DELETE FROM Tags_SalesArticlePrices WHERE salesarticleprices_id = " + priceId + " AND organization2_id = " + appctx.getOrganizationId());

                            if (tags != null && !tags.isEmpty()) {

                                final StringBuilder sb = new StringBuilder();
                                sb.append("INSERT INTO Tags_SalesArticlePrices (tag_id, organization1_id, salesarticleprices_id, organization2_id) VALUES ");

                                for (final String nbr : tags) {
                                    // Tag, tender, exclusion, tender mec and chain numbers arrive
                                    // as strings and are checked by toSqlNumber; a non-numeric
                                    // entry throws and fails the whole price.
                                    idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Tags WHERE number = " + toSqlNumber(nbr) + " AND organization_id = " + appctx.getOrganizationId() + ";");
                                    final Integer lookupId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);
                                    if (lookupId == null) {
                                        response.add("Article \"" + name + "\" (" + number + ") price failed: Invalid Tag number " + nbr + ".");
                                        break;
                                    }
                                    sb.append("(" + lookupId + ", " + appctx.getOrganizationId() + ", " + priceId + ", " + appctx.getOrganizationId() + "), ");
                                }

                                if (sb.toString().endsWith(", ")) {
                                    appctx.getPersistencySession().executeJdbcCommand(sb.toString().substring(0, sb.toString().length() - 2) + ";");
                                }
                            }


                            // Tenders, tender exclusions, tender mecs and chains follow the tag
                            // pattern: links are always cleared, rebuilt from the list, and stop
                            // at the first unknown number.
                            final List<String> tenders = (List<String>) price.get(76);

                            appctx.getPersistencySession().executeJdbcCommand("DELETE FROM TenderAssociation WHERE article_price_id = " + priceId + " AND organization1_id = " + appctx.getOrganizationId());

                            if (tenders != null && !tenders.isEmpty()) {

                                final StringBuilder sb = new StringBuilder();
                                sb.append("INSERT INTO TenderAssociation (article_price_id, organization1_id, tender_article_id, organization2_id) VALUES ");

                                for (final String nbr : tenders) {
                                    // Tender, exclusion and chain entries are article numbers and
                                    // resolve to SalesArticles ids of the same organization.
                                    idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM SalesArticles WHERE number = " + toSqlNumber(nbr) + " AND organization_id = " + appctx.getOrganizationId() + ";");
                                    final Integer lookupId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);
                                    if (lookupId == null) {
                                        response.add("Article \"" + name + "\" (" + number + ") price failed: Invalid Tender number " + nbr + ".");
                                        break;
                                    }
                                    sb.append("(" + priceId + ", " + appctx.getOrganizationId() + ", " + lookupId + ", " + appctx.getOrganizationId() + "), ");
                                }

                                if (sb.toString().endsWith(", ")) {
                                    appctx.getPersistencySession().executeJdbcCommand(sb.toString().substring(0, sb.toString().length() - 2) + ";");
                                }
                            }


                            final List<String> tenderexclusions = (List<String>) price.get(79);

                            appctx.getPersistencySession().executeJdbcCommand("DELETE FROM TenderExclusiveAssociation WHERE article_price_id = " + priceId + " AND organization1_id = " + appctx.getOrganizationId());

                            if (tenderexclusions != null && !tenderexclusions.isEmpty()) {

                                final StringBuilder sb = new StringBuilder();
                                sb.append("INSERT INTO TenderExclusiveAssociation (article_price_id, organization1_id, tender_article_id, organization2_id) VALUES ");

                                for (final String nbr : tenderexclusions) {
                                    idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM SalesArticles WHERE number = " + toSqlNumber(nbr) + " AND organization_id = " + appctx.getOrganizationId() + ";");
                                    final Integer lookupId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);
                                    if (lookupId == null) {
                                        response.add("Article \"" + name + "\" (" + number + ") price failed: Invalid Tender Exclusion number " + nbr + ".");
                                        break;
                                    }
                                    sb.append("(" + priceId + ", " + appctx.getOrganizationId() + ", " + lookupId + ", " + appctx.getOrganizationId() + "), ");
                                }

                                if (sb.toString().endsWith(", ")) {
                                    appctx.getPersistencySession().executeJdbcCommand(sb.toString().substring(0, sb.toString().length() - 2) + ";");
                                }
                            }



                            // The tender mec list is read from column 78 and the chain list from
                            // column 77; the column order differs from the order of processing.
                            final List<String> tendermecs = (List<String>) price.get(78);

                            appctx.getPersistencySession().executeJdbcCommand("DELETE FROM TenderMecAssociation WHERE salesarticleprices_id = " + priceId + " AND organization1_id = " + appctx.getOrganizationId());

                            if (tendermecs != null && !tendermecs.isEmpty()) {

                                final StringBuilder sb = new StringBuilder();
                                sb.append("INSERT INTO TenderMecAssociation (salesarticleprices_id, organization1_id, meccode_id, organization2_id) VALUES ");

                                for (final String nbr : tendermecs) {
                                    idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM MecCodes WHERE number = " + toSqlNumber(nbr) + " AND organization_id = " + appctx.getOrganizationId() + ";");
                                    final Integer lookupId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);
                                    if (lookupId == null) {
                                        response.add("Article \"" + name + "\" (" + number + ") price failed: Invalid Tender Mec number " + nbr + ".");
                                        break;
                                    }
                                    sb.append("(" + priceId + ", " + appctx.getOrganizationId() + ", " + lookupId + ", " + appctx.getOrganizationId() + "), ");
                                }

                                if (sb.toString().endsWith(", ")) {
                                    appctx.getPersistencySession().executeJdbcCommand(sb.toString().substring(0, sb.toString().length() - 2) + ";");
                                }
                            }


                            final List<String> chains = (List<String>) price.get(77);

                            appctx.getPersistencySession().executeJdbcCommand("DELETE FROM ChainAssociation WHERE article_price_id = " + priceId + " AND organization1_id = " + appctx.getOrganizationId());

                            if (chains != null && !chains.isEmpty()) {

                                final StringBuilder sb = new StringBuilder();
                                sb.append("INSERT INTO ChainAssociation (article_price_id, organization1_id, chain_article_id, organization2_id) VALUES ");

                                for (final String nbr : chains) {
                                    idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM SalesArticles WHERE number = " + toSqlNumber(nbr) + " AND organization_id = " + appctx.getOrganizationId() + ";");
                                    final Integer lookupId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);
                                    if (lookupId == null) {
                                        response.add("Article \"" + name + "\" (" + number + ") price failed: Invalid Chain number " + nbr + ".");
                                        break;
                                    }
                                    sb.append("(" + priceId + ", " + appctx.getOrganizationId() + ", " + lookupId + ", " + appctx.getOrganizationId() + "), ");
                                }

                                if (sb.toString().endsWith(", ")) {
                                    appctx.getPersistencySession().executeJdbcCommand(sb.toString().substring(0, sb.toString().length() - 2) + ";");
                                }
                            }
                        }
                        catch (Exception exc) {
                            exc.printStackTrace();
                            // Reports the cause's message when there is one, since that usually
                            // carries the underlying database error.
                            response.add("Article \"" + name + "\" (" + number + ") price failed: " + (exc.getCause() == null ? exc.getMessage() : exc.getCause().getMessage()));
                        }
                    }
                }
            }
            catch (Exception exc) {
                exc.printStackTrace();
                // Built from the raw row because the parsed values may not exist yet; the number
                // is shown as its integer part, e.g. "12,0" becomes "12.0" and then "12".
                response.add("Article \"" + String.valueOf(item.get(2)) + "\" (" + StringUtils.substringBefore(String.valueOf(item.get(0)).replace(',', '.'), ".") + ") failed: " + (exc.getCause() == null ? exc.getMessage() : exc.getCause().getMessage()));
            }
        }

        return response;
    }

    /**
     * Returns a numeric literal for SQL: null or "null" give the SQL keyword null, otherwise the
     * trimmed value, e.g. " 42 " gives "42".
     */
    private static String toSqlNumber(final String value) {
        if (value == null || "null".equalsIgnoreCase(value.trim())) {
            return "null";
        }
        final String trimmed = value.trim();
        // Only an optional sign, digits and an optional fraction are accepted, e.g. "-3.5" passes
        // and "1e3" or "12," throw; this keeps the value from altering the SQL it is joined into.
        if (!trimmed.matches("[+-]?\\d+(\\.\\d+)?")) {
            throw new IllegalArgumentException("Invalid number: " + value);
        }
        return trimmed;
    }




    @Override
    public List<List<Object>> getWaiterOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
        return getWaiterOverview (appctx, objects, null, null);
    }
    @Override
    public List<List<Object>> getWaiterOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
        final List<List<Object>> items = new ArrayList<> ();
        objects.put("waiters.overview", items);

        final String rangeClause = buildRangeClause(range, "waiters");
        final String queryClause = buildQueryClause(query, "waiters");

        final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT waiters.number, waiters.name, waiters.is_active FROM Waiters waiters WHERE (waiters.id <> 0) AND (waiters.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + StringUtils.trimToEmpty(queryClause) + "ORDER BY waiters.number ASC;");
        for (final List<Object> row : data) {
            final List<Object> item = new ArrayList<> ();
            items.add(item);
            item.add(String.valueOf (row.get(0)));
            item.add(StringUtils.trimToEmpty((String) row.get(1)));
            item.add(getBoolean (appctx, row, 2));
        }
        return items;
    }
    @Override
    public List<List<Object>> getWaiters(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
		return getWaiters(appctx, objects, null, null);
	}
	
	@Override
	public List<List<Object>> getWaiters(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
        final List<List<Object>> items = new ArrayList<> ();
        objects.put("waiters", items);

        final String rangeClause = buildRangeClause(range, "waiters");
        final String queryClause = buildQueryClause(query, "waiters");

        final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT waiters.number, waiters.name, waiters.is_active, waiters.description, waiters.image, waiters.master, waiters.drawer, operationsprofiles.number, waiterroles.number, naturalpersons.number, waiters.parameters FROM ((Waiters waiters LEFT OUTER JOIN NaturalPersons naturalpersons ON (waiters.person_id = naturalpersons.id) AND (waiters.organization_id = naturalpersons.organization_id)) LEFT OUTER JOIN OperationsProfiles operationsprofiles ON (waiters.profile_id = operationsprofiles.id) AND (waiters.organization_id = operationsprofiles.organization_id)) LEFT OUTER JOIN WaiterRoles waiterroles ON (waiters.waiterrole_id = waiterroles.id) AND (waiters.organization_id = waiterroles.organization_id) WHERE (waiters.id <> 0) AND (waiters.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " ORDER BY waiters.number ASC;");
        for (final List<Object> row : data) {
            final List<Object> item = new ArrayList<> ();
            items.add(item);
            item.add(String.valueOf (row.get(0)));
            item.add("");
            item.add(StringUtils.trimToEmpty((String) row.get(1)));
            item.add(getBoolean (appctx, row, 2));
            item.add(StringUtils.trimToEmpty((String) row.get(3)));
            item.add(StringUtils.trimToEmpty((String) row.get(4)));
            item.add(getBoolean (appctx, row, 5));
            item.add(String.valueOf (row.get(6)));
            item.add(row.get(7) != null ? String.valueOf (row.get(7)):null);
            item.add(row.get(8) != null ? String.valueOf (row.get(8)):null);
            item.add(row.get(9) != null ? String.valueOf (row.get(9)):null);
            item.add(row.get(10));
        }
		return items;
	}
	
	@Override
	public List<String> setWaiters(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
		final List<String> response = new ArrayList<> ();
		return response;
	}

    @Override
    public List<List<Object>> getNaturalPersonOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
        return getNaturalPersonOverview (appctx, objects, null, null);
    }
    @Override
    public List<List<Object>> getNaturalPersonOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
        final List<List<Object>> items = new ArrayList<> ();
        objects.put("naturalpersons.overview", items);

        final String rangeClause = buildRangeClause(range, "naturalpersons");
        final String queryClause = buildQueryClause(query, "naturalpersons");

        final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT naturalpersons.number, naturalpersons.name, naturalpersons.is_active FROM NaturalPersons naturalpersons WHERE (naturalpersons.id <> 0) AND (naturalpersons.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + StringUtils.trimToEmpty(queryClause) + "ORDER BY naturalpersons.number ASC;");
        for (final List<Object> row : data) {
            final List<Object> item = new ArrayList<> ();
            items.add(item);
            item.add(String.valueOf (row.get(0)));
            item.add(StringUtils.trimToEmpty((String) row.get(1)));
            item.add(getBoolean (appctx, row, 2));
        }
        return items;
    }
    @Override
    public List<List<Object>> getNaturalPersons(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
		return getNaturalPersons(appctx, objects, null, null);
	}
	
	@Override
	public List<List<Object>> getNaturalPersons(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
        final List<List<Object>> items = new ArrayList<> ();
        objects.put("naturalpersons", items);

        final String rangeClause = buildRangeClause(range, "naturalpersons");
        final String queryClause = buildQueryClause(query, "naturalpersons");

        final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT naturalpersons.number, naturalpersons.name, naturalpersons.is_active, naturalpersons.description, naturalpersons.image, naturalpersons.first_name, naturalpersons.last_name FROM NaturalPersons naturalpersons WHERE (naturalpersons.id <> 0) AND (naturalpersons.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " ORDER BY naturalpersons.number ASC;");
        for (final List<Object> row : data) {
            final List<Object> item = new ArrayList<> ();
            items.add(item);
            item.add(String.valueOf (row.get(0)));
            item.add("");
            item.add(StringUtils.trimToEmpty((String) row.get(1)));
            item.add(getBoolean (appctx, row, 2));
            item.add(StringUtils.trimToEmpty((String) row.get(3)));
            item.add(StringUtils.trimToEmpty((String) row.get(4)));
            item.add(StringUtils.trimToEmpty((String) row.get(5)));
            item.add(StringUtils.trimToEmpty((String) row.get(6)));
        }
		return items;
	}
	
	@Override
	public List<String> setNaturalPersons(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
		final List<String> response = new ArrayList<> ();
		return response;
	}

    @Override
    public List<List<Object>> getAcfOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
        return getAcfOverview (appctx, objects, null, null);
    }
    @Override
    public List<List<Object>> getAcfOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
        final List<List<Object>> items = new ArrayList<> ();
        objects.put("acfs.overview", items);

        final String rangeClause = buildRangeClause(range, "acfs");
        final String queryClause = buildQueryClause(query, "acfs");

        final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT acfs.number, acfs.name, acfs.is_active FROM AcfInstances acfs WHERE (acfs.id <> 0) AND (acfs.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + StringUtils.trimToEmpty(queryClause) + "ORDER BY acfs.number ASC;");
        for (final List<Object> row : data) {
            final List<Object> item = new ArrayList<> ();
            items.add(item);
            item.add(String.valueOf (row.get(0)));
            item.add(StringUtils.trimToEmpty((String) row.get(1)));
            item.add(getBoolean (appctx, row, 2));
        }
        return items;
    }
    @Override
    public List<List<Object>> getAcfs(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
        return getAcfs(appctx, objects, null, null);
    }

    @Override
    public List<List<Object>> getAcfs(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
        final List<List<Object>> items = new ArrayList<> ();
        objects.put("acfs", items);

        final String rangeClause = buildRangeClause(range, "Acfs");
        final String queryClause = buildQueryClause(query, "Acfs");

        final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT acfs.number, acfs.name, acfs.is_active, acfs.description, acfs.image FROM AcfInstances acfs WHERE (acfs.id <> 0) AND (acfs.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " ORDER BY acfs.number ASC;");
        for (final List<Object> row : data) {
            final List<Object> item = new ArrayList<> ();
            items.add(item);
            item.add(String.valueOf (row.get(0)));
            item.add("");
            item.add(StringUtils.trimToEmpty((String) row.get(1)));
            item.add(getBoolean (appctx, row, 2));
            item.add(StringUtils.trimToEmpty((String) row.get(3)));
            item.add(StringUtils.trimToEmpty((String) row.get(4)));
        }
        return items;
    }

    @Override
    public List<String> setAcfs(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
        final List<String> response = new ArrayList<> ();
        return response;
    }

    @Override
    public List<List<Object>> getPrinterTypeOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
        return getPrinterTypeOverview (appctx, objects, null, null);
    }
    @Override
    public List<List<Object>> getPrinterTypeOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
        final List<List<Object>> items = new ArrayList<> ();
        objects.put("printertypes.overview", items);

        final String rangeClause = buildRangeClause(range, "printertypes");
        final String queryClause = buildQueryClause(query, "printertypes");

        final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT printertypes.number, printertypes.name, printertypes.is_active FROM amadeus.PrinterTypes printertypes WHERE (printertypes.id <> 0) " + StringUtils.trimToEmpty(rangeClause) + StringUtils.trimToEmpty(queryClause) + "ORDER BY printertypes.number ASC;");
        for (final List<Object> row : data) {
            final List<Object> item = new ArrayList<> ();
            items.add(item);
            item.add(String.valueOf (row.get(0)));
            item.add(StringUtils.trimToEmpty((String) row.get(1)));
            item.add(getBoolean (appctx, row, 2));
        }
        return items;
    }
    @Override
    public List<List<Object>> getPrinterTypes(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
        return getPrinterTypes(appctx, objects, null, null);
    }

    @Override
    public List<List<Object>> getPrinterTypes(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
        final List<List<Object>> items = new ArrayList<> ();
        objects.put("printertypes", items);

        final String rangeClause = buildRangeClause(range, "printertypes");
        final String queryClause = buildQueryClause(query, "printertypes");

        final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT printertypes.number, printertypes.name, printertypes.is_active FROM amadeus.PrinterTypes printertypes WHERE (printertypes.id <> 0)" + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " ORDER BY printertypes.number ASC;");
        for (final List<Object> row : data) {
            final List<Object> item = new ArrayList<> ();
            items.add(item);
            item.add(String.valueOf (row.get(0)));
            item.add("");
            item.add(StringUtils.trimToEmpty((String) row.get(1)));
            item.add(getBoolean (appctx, row, 2));
        }
        return items;
    }

    @Override
    public List<String> setPrinterTypes(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
        final List<String> response = new ArrayList<> ();
        return response;
    }

    @Override
    public List<List<Object>> getPrinterOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
        return getPrinterOverview (appctx, objects, null, null);
    }
    @Override
    public List<List<Object>> getPrinterOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
        final List<List<Object>> items = new ArrayList<> ();
        objects.put("printers.overview", items);

        final String rangeClause = buildRangeClause(range, "printers");
        final String queryClause = buildQueryClause(query, "printers");

        final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT printers.number, printers.name, printers.is_active FROM PrinterDevices printers WHERE (printers.id <> 0) AND (printers.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + StringUtils.trimToEmpty(queryClause) + "ORDER BY printers.number ASC;");
        for (final List<Object> row : data) {
            final List<Object> item = new ArrayList<> ();
            items.add(item);
            item.add(String.valueOf (row.get(0)));
            item.add(StringUtils.trimToEmpty((String) row.get(1)));
            item.add(getBoolean (appctx, row, 2));
        }
        return items;
    }
    @Override
    public List<List<Object>> getPrinters(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
        return getPrinters(appctx, objects, null, null);
    }

    @Override
    public List<List<Object>> getPrinters(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
        final List<List<Object>> items = new ArrayList<> ();
        objects.put("printers", items);

        final String rangeClause = buildRangeClause(range, "printers");
        final String queryClause = buildQueryClause(query, "printers");

        // number, name, active, description, image, printertypes->number, acf->number, printertypes->number, acf->number
        final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT printerdevices.number, printerdevices.name, printerdevices.is_active, printerdevices.description, printerdevices.image, printertypes.number, acfinstances.number, printertypes.number, acfinstances.number FROM (PrinterDevices printerdevices LEFT OUTER JOIN amadeus.PrinterTypes printertypes ON (printerdevices.printertype_id = printertypes.id)) LEFT OUTER JOIN AcfInstances acfinstances ON (printerdevices.acf_id = acfinstances.id) AND (printerdevices.organization_id = acfinstances.organization_id) WHERE (printerdevices.id <> 0) AND (printerdevices.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " ORDER BY printerdevices.number ASC;");
        for (final List<Object> row : data) {
            final List<Object> item = new ArrayList<> ();
            items.add(item);
            item.add(String.valueOf (row.get(0)));
            item.add("");
            item.add(StringUtils.trimToEmpty((String) row.get(1)));
            item.add(getBoolean (appctx, row, 2));
            item.add(StringUtils.trimToEmpty((String) row.get(3)));
            item.add(StringUtils.trimToEmpty((String) row.get(4)));
            item.add(String.valueOf (row.get(5)));
            item.add(String.valueOf (row.get(6)));
        }
        return items;
    }

    @Override
    public List<String> setPrinters(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
        final List<String> response = new ArrayList<> ();
        return response;
    }

    @Override
    public List<List<Object>> getTerminalTypeOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
        return getTerminalTypeOverview (appctx, objects, null, null);
    }
    @Override
    public List<List<Object>> getTerminalTypeOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
        final List<List<Object>> items = new ArrayList<> ();
        objects.put("terminaltypes.overview", items);

        final String rangeClause = buildRangeClause(range, "terminaltypes");
        final String queryClause = buildQueryClause(query, "terminaltypes");

        final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT terminaltypes.number, terminaltypes.name, terminaltypes.is_active, terminaltypes.device FROM amadeus.TerminalTypes terminaltypes WHERE (terminaltypes.id <> 0) " + StringUtils.trimToEmpty(rangeClause) + StringUtils.trimToEmpty(queryClause) + "ORDER BY terminaltypes.number ASC;");
        for (final List<Object> row : data) {
            final List<Object> item = new ArrayList<> ();
            items.add(item);
            item.add(String.valueOf (row.get(0)));
            item.add(StringUtils.trimToEmpty((String) row.get(1)));
            item.add(getBoolean (appctx, row, 2));
            item.add(StringUtils.trimToEmpty((String) row.get(3)));
        }
        return items;
    }

    @Override
    public List<List<Object>> getTerminalTypes(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
        return getTerminalTypes(appctx, objects, null, null);
    }


    @Override
    public List<List<Object>> getTerminalTypes(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
        final List<List<Object>> items = new ArrayList<> ();
        objects.put("terminaltypes", items);

        final String rangeClause = buildRangeClause(range, "terminaltypes");
        final String queryClause = buildQueryClause(query, "terminaltypes");

        // number, name, active, device
        final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT terminaltypes.number, terminaltypes.name, terminaltypes.is_active, terminaltypes.device FROM amadeus.TerminalTypes terminaltypes WHERE (terminaltypes.id <> 0) " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " ORDER BY terminaltypes.number ASC;");
        for (final List<Object> row : data) {
            final List<Object> item = new ArrayList<> ();
            items.add(item);
            item.add(String.valueOf (row.get(0)));
            item.add("");
            item.add(StringUtils.trimToEmpty((String) row.get(1)));
            item.add(getBoolean (appctx, row, 2));
            item.add(StringUtils.trimToEmpty((String) row.get(3)));
        }

        return items;
    }

    @Override
    public List<String> setTerminalTypes(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
        final List<String> response = new ArrayList<> ();
        return response;
    }

    @Override
    public List<List<Object>> getTerminalOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
        return getTerminalOverview (appctx, objects, null, null);
    }
    @Override
    public List<List<Object>> getTerminalOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
        final List<List<Object>> items = new ArrayList<> ();
        objects.put("terminals.overview", items);

        final String rangeClause = buildRangeClause(range, "terminals");
        final String queryClause = buildQueryClause(query, "terminals");

        final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT terminals.number, terminals.name, terminals.is_active, terminaltypes.device FROM Terminals terminals INNER JOIN amadeus.TerminalTypes terminaltypes ON (terminals.terminaltype_id = terminaltypes.id) WHERE (terminals.id <> 0) AND (terminals.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + StringUtils.trimToEmpty(queryClause) + "ORDER BY terminals.number ASC;");
        for (final List<Object> row : data) {
            final List<Object> item = new ArrayList<> ();
            items.add(item);
            item.add(String.valueOf (row.get(0)));
            item.add(StringUtils.trimToEmpty((String) row.get(1)));
            item.add(getBoolean (appctx, row, 2));
            item.add(StringUtils.trimToEmpty((String) row.get(3)));
        }
        return items;
    }

    @Override
	public List<List<Object>> getTerminals(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
		return getTerminals(appctx, objects, null, null);
	}
	
	

  /**
 * This class allows to get entities from the
 * persistency for full replication.
 */

				
	@Override
	public List<List<Object>> getTerminals(ApplicationContext appctx, Map<String, List<List<Object>>> objects, String range, String query) {
		
		List<List<Object>> items = new ArrayList<List<Object>>();
		objects.put("terminals", items);
				
		// check range out if valid
		String rangeClause = buildRangeClause(range, "terminals");
		
		// check query out if valid
		String queryClause = buildQueryClause(query, "terminals");
		
		// query; also query the number of the terminal that has this terminal as alias
		List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT terminals.number, terminals.name, terminals.is_active, " +
				"terminals.description, terminals.image, terminals.serial_number, " +
				"terminaltypes.device, terminaltypes.number, acfinstances.number, operationsprofiles.number, " +
				"terminals.terminallogin_mode, terminals.waiterlogin_mode, waiters.number, terminals_1.number " +
				"FROM ((((Terminals terminals LEFT OUTER JOIN OperationsProfiles operationsprofiles ON (terminals.profile_id = operationsprofiles.id) " +
				"AND (terminals.organization_id = operationsprofiles.organization_id)) " +
				"LEFT OUTER JOIN amadeus.terminaltypes terminaltypes ON (terminals.terminaltype_id = terminaltypes.id)) " +
				"LEFT OUTER JOIN AcfInstances acfinstances ON (terminals.acf_id = acfinstances.id) AND (terminals.organization_id = acfinstances.organization_id)) " +
				"LEFT OUTER JOIN Waiters waiters ON (terminals.organization_id = waiters.organization_id) AND (terminals.waiter_id = waiters.id)) " +
				"LEFT OUTER JOIN Terminals terminals_1 ON (terminals_1.alias_id = terminals.id) AND (terminals_1.organization_id = terminals.organization_id) " +				
				"WHERE (terminals.id <> 0) AND (terminals.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " +
				StringUtils.trimToEmpty(queryClause) + " " +
				"ORDER BY terminals.number ASC;");
		
		// build result
		for(List<Object> row : data) {
						
			// build item
			List<Object> item = new ArrayList<Object>();
			items.add(item);

			// add number
			item.add(String.valueOf(row.get(0)));
			
			// empty placeholder
			item.add("");
			
			// add name
			item.add(StringUtils.trimToEmpty((String) row.get(1)));
			
			// add is active
			item.add(getBoolean(appctx, row, 2));
			 
			// add description
			item.add(StringUtils.trimToEmpty((String) row.get(3)));

			// add image name
			item.add(StringUtils.trimToEmpty((String) row.get(4)));

			// add serial number
			item.add(StringUtils.trimToEmpty((String) row.get(5)));

			// add device
			item.add(StringUtils.trimToEmpty((String) row.get(6)));

			// add type number
			item.add(String.valueOf(row.get(7)));

			// add acf number
			item.add(String.valueOf(row.get(8)));

			// add operations profile number
			item.add(String.valueOf(row.get(9)));

			// add terminal login mode
			item.add(StringUtils.trimToEmpty((String) row.get(10)));

			// empty placeholder
			item.add("");
			
			// add waiter login mode
			item.add(StringUtils.trimToEmpty((String) row.get(11)));
			
			// add default waiter number
			item.add(String.valueOf(row.get(12)));
			
			// add number of the aliasing terminal, if any
			item.add(row.get(13) != null ? String.valueOf(row.get(13)) : null);
			
		}
		
		return items;
		
	}
	
	@Override
	public List<String> setTerminals(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		
		// build response
		List<String> response = new ArrayList<String>();
		
		return response;
		
	}
	
	@Override
	public List<List<Object>> getOperationProfileOverview(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		return getOperationProfileOverview(appctx, objects, null, null);
	}

	@Override
	public List<List<Object>> getOperationProfileOverview(ApplicationContext appctx, Map<String, List<List<Object>>> objects, String range, String query) {
		
		List<List<Object>> items = new ArrayList<List<Object>>();
		objects.put("profiles.overview", items);
				
		// check range out if valid
		String rangeClause = buildRangeClause(range, "profile");
		
		// check query out if valid
		String queryClause = buildQueryClause(query, "profile");
		
		// query
		List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT profile.number, profile.name, profile.is_active " +
				"FROM OperationsProfiles profile " +
				"WHERE (profile.id <> 0) AND (profile.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + 
				StringUtils.trimToEmpty(queryClause) +  
				"ORDER BY profile.number ASC;");
		
		// build result
		for(List<Object> row : data) {
						
			// build item
			List<Object> item = new ArrayList<Object>();
			items.add(item);
			
			// add number
			item.add(String.valueOf(row.get(0)));
			
			// add name
			item.add(StringUtils.trimToEmpty((String) row.get(1)));
			
			// add is active
			item.add(getBoolean(appctx, row, 2));
			
		}
		
		return items;
		
	}
	
	@Override
	public List<List<Object>> getOperationProfiles(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		return getOperationProfiles(appctx, objects, null, null);
	}

	@Override
	public List<List<Object>> getOperationProfiles(ApplicationContext appctx, Map<String, List<List<Object>>> objects, String range, String query) {

		List<List<Object>> items = new ArrayList<List<Object>>();
		objects.put("profiles", items);
				
		// check range out if valid
		String rangeClause = buildRangeClause(range, "profile");
		
		// check query out if valid
		String queryClause = buildQueryClause(query, "profile");
		
		// query
		List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT profile.number, profile.name, profile.is_active, " +
				"profile.description, profile.image " +
				"FROM OperationsProfiles profile " +
				"WHERE (profile.id <> 0) AND (profile.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " +  
				StringUtils.trimToEmpty(queryClause) + " " + 
				"ORDER BY profile.number ASC;");
		
		// build result
		for(List<Object> row : data) {
						
			// build item
			List<Object> item = new ArrayList<Object>();
			items.add(item);

			// add number
			item.add(String.valueOf(row.get(0)));
			
			// empty placeholder
			item.add("");
			
			// add name
			item.add(StringUtils.trimToEmpty((String) row.get(1)));
			
			// add is active
			item.add(getBoolean(appctx, row, 2));
			
			// add description
			item.add(StringUtils.trimToEmpty((String) row.get(3)));
			
			// add image name
			item.add(StringUtils.trimToEmpty((String) row.get(4)));
			
		}
		
		return items;
		
	}
	
	@Override
	public List<String> setOperationProfiles(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		
		// build response
		List<String> response = new ArrayList<String>();
		
		return response;
		
	}
	
	@Override
	public List<List<Object>> getWaiterRoleOverview(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		return getWaiterRoleOverview(appctx, objects, null, null);
	}

	@Override
	public List<List<Object>> getWaiterRoleOverview(ApplicationContext appctx, Map<String, List<List<Object>>> objects, String range, String query) {
		
		List<List<Object>> items = new ArrayList<List<Object>>();
		objects.put("waiterroles.overview", items);
				
		// check range out if valid
		String rangeClause = buildRangeClause(range, "waiterroles");
		
		// check query out if valid
		String queryClause = buildQueryClause(query, "waiterroles");
		
		// query
		List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT waiterroles.number, waiterroles.name, waiterroles.is_active " +
				"FROM WaiterRoles waiterroles " +
				"WHERE (waiterroles.id <> 0) AND (waiterroles.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + 
				StringUtils.trimToEmpty(queryClause) +  
				"ORDER BY waiterroles.number ASC;");
		
		// build result
		for(List<Object> row : data) {
						
			// build item
			List<Object> item = new ArrayList<Object>();
			items.add(item);
			
			// add number
			item.add(String.valueOf(row.get(0)));
			
			// add name
			item.add(StringUtils.trimToEmpty((String) row.get(1)));
			
			// add is active
			item.add(getBoolean(appctx, row, 2));
			
		}
		
		return items;
		
	}
	
	@Override
	public List<List<Object>> getWaiterRoles(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		return getWaiterRoles(appctx, objects, null, null);
	}

	@Override
	public List<List<Object>> getWaiterRoles(ApplicationContext appctx, Map<String, List<List<Object>>> objects, String range, String query) {

		List<List<Object>> items = new ArrayList<List<Object>>();
		objects.put("waiterroles", items);
				
		// check range out if valid
		String rangeClause = buildRangeClause(range, "waiterroles");
		
		// check query out if valid
		String queryClause = buildQueryClause(query, "waiterroles");
		
		// query
		List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT waiterroles.number, waiterroles.name, waiterroles.is_active, " +
				"waiterroles.description, waiterroles.image " +
				"FROM WaiterRoles waiterroles " +
				"WHERE (waiterroles.id <> 0) AND (waiterroles.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " +  
				StringUtils.trimToEmpty(queryClause) + " " + 
				"ORDER BY waiterroles.number ASC;");
		
		// build result
		for(List<Object> row : data) {
						
			// build item
			List<Object> item = new ArrayList<Object>();
			items.add(item);

			// add number
			item.add(String.valueOf(row.get(0)));
			
			// empty placeholder
			item.add("");
			
			// add name
			item.add(StringUtils.trimToEmpty((String) row.get(1)));
			
			// add is active
			item.add(getBoolean(appctx, row, 2));
			
			// add description
			item.add(StringUtils.trimToEmpty((String) row.get(3)));
			
			// add image name
			item.add(StringUtils.trimToEmpty((String) row.get(4)));
			
		}
		
		return items;
		
	}
	
	@Override
	public List<String> setWaiterRoles(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		
		// build response
		List<String> response = new ArrayList<String>();
		
		return response;
		
	}
	
	@Override
	public List<List<Object>> getTimeRuleOverview(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		return getTimeRuleOverview(appctx, objects, null, null);
	}

	@Override
	public List<List<Object>> getTimeRuleOverview(ApplicationContext appctx, Map<String, List<List<Object>>> objects, String range, String query) {
		
		List<List<Object>> items = new ArrayList<List<Object>>();
		objects.put("timerules.overview", items);
				
		// check range out if valid
		String rangeClause = buildRangeClause(range, "timerule");
		
		// check query out if valid
		String queryClause = buildQueryClause(query, "timerule");
		
		// query
		List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT timerule.number, timerule.name, timerule.is_active " +
				"FROM TimeRules timerule " +
				"WHERE (timerule.id <> 0) AND (timerule.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + 
				StringUtils.trimToEmpty(queryClause) +  
				"ORDER BY timerule.number ASC;");
		
		// build result
		for(List<Object> row : data) {
						
			// build item
			List<Object> item = new ArrayList<Object>();
			items.add(item);
			
			// add number
			item.add(String.valueOf(row.get(0)));
			
			// add name
			item.add(StringUtils.trimToEmpty((String) row.get(1)));
			
			// add is active
			item.add(getBoolean(appctx, row, 2));
			
		}
		
		return items;
		
	}
	
	@Override
	public List<List<Object>> getTimeRules(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		return getTimeRules(appctx, objects, null, null);
	}

	@Override
	public List<List<Object>> getTimeRules(ApplicationContext appctx, Map<String, List<List<Object>>> objects, String range, String query) {
		
		List<List<Object>> items = new ArrayList<List<Object>>();
		objects.put("timerules", items);
				
		// check range out if valid
		String rangeClause = buildRangeClause(range, "timerules");
		
		// check query out if valid
		String queryClause = buildQueryClause(query, "timerules");
		
		// update next jobs
		AmadeusTimerImpl.getInstance().updateNextJobs(appctx);
		
		// query
		List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT timerules.number, timerules.name, timerules.is_active, " +
				"triggers.trigger_type, triggers.trigger_time, nextjobs.occurrence, timerules.recurrence_id, timerules.id " + 
				"FROM (TimeRules timerules LEFT OUTER JOIN Triggers triggers ON (timerules.trigger_id = triggers.id) " +
				"AND (timerules.organization_id = triggers.organization_id)) " +
				"LEFT OUTER JOIN NextJobs nextjobs ON (nextjobs.timerule_id = timerules.id) AND (nextjobs.organization_id = timerules.organization_id) " +
				"WHERE (timerules.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " +  
				StringUtils.trimToEmpty(queryClause) + " " + 
				"ORDER BY timerules.number ASC;");
		
		// build result
		for(List<Object> row : data) {
						
			// build item
			List<Object> item = new ArrayList<Object>();
			items.add(item);
			
			// add number
			item.add(String.valueOf(row.get(0)));
			
			// empty placeholder
			item.add("");
			
			// add name
			item.add(StringUtils.trimToEmpty((String) row.get(1)));
			
			// add is active
			item.add(getBoolean(appctx, row, 2));
			
			// empty placeholder
			item.add("");
			
			// empty placeholder
			item.add("");
			
			// add trigger type
			item.add(StringUtils.trimToEmpty((String) row.get(3)));
			
			// add trigger time
			item.add(StringUtils.trimToEmpty((String) row.get(4)));
			
			// add next job occurrence
			item.add(row.get(5) != null ? new Date(((Timestamp) row.get(5)).getTime()) : null);

			// get time rule id and its actions
			Integer trid = (Integer) row.get(7);
			List<List<Object>> actions = appctx.getPersistencySession().executeJdbcQueryArray("SELECT target, number, parameter, value FROM TimeRuleActions " +
					"WHERE organization_id = " + appctx.getOrganizationId() + " AND timerule_id = " + trid + ";");
			
			// add time rule actions
			item.add(actions);
			
			// add recurrence
			Integer recId = (Integer) row.get(6);
			Recurrence recurrence = RecurrenceManagerImpl.getInstance().getRecurrence(appctx, recId);
			item.add(recurrence);
			
		}
		
		return items;
		
	}
	


  /**
 * Standard implementation for {@link FullReplicationManager} interface.
 * @see FullReplicationManager
 * 
 */


	@Override
	public List<String> setTimeRules(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		List<String> response = new ArrayList<String>();
		List<List<Object>> items = objects.get("timerules");
		if (items == null) {
			return response;
		}
		int[] idxMap = null;
		for (List<Object> item : items) {
			if (idxMap == null) {
				// Initialize header line
				idxMap = new int[] {
						0, 	// timerules.number + " "
						1, 	// timerules.newNumber + " "
						2, 	// timerules.name + " "
						3, 	// timerules.active + " "
						4, 	// timerules.description + " "
						5,	// timerules.source + " "
				};
			} else {
				try {
					String name;
					Integer number;
					Integer id;
					{
						// Check argument
						name = getString(item.get(idxMap[2]));
						number = getInt(item.get(idxMap[0]));
						@SuppressWarnings("unchecked")
						List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray(
								"SELECT id, trigger_id, recurrence_id, macro_id FROM TimeRules WHERE " +
										"number = " + number + " AND organization_id = " + appctx.getOrganizationId() + ";");
						boolean isInsert = idList.isEmpty();
						id = isInsert? null : (Integer) idList.get(0).get(0);
						if (isInsert && number == 0) {
							response.add("TimeRule \"" + name + ") failed: Number 0 is reserved for system use.");
							continue;
						}
						Integer newNumber = getInt(item.get(idxMap[1])); // timerules.newNumber + " "
						if (newNumber != null) {
							@SuppressWarnings("unchecked")
							List<List<Object>> idList2 = appctx.getPersistencySession().executeJdbcQueryArray(
									"SELECT id FROM TimeRules WHERE " +
											"number = " + newNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
							if (!idList2.isEmpty()) {
								response.add("TimeRule " + number + ": new number " + newNumber + " is not available.");
								continue;
							}
							if (newNumber == 0) {
								response.add("TimeRule \"" + name + ") failed: New number 0 is reserved for system use.");
								continue;
							}
						}
						boolean isActive = "Y".equalsIgnoreCase(String.valueOf(item.get(idxMap[3])));
						getString(item.get(idxMap[4]));
						getString(item.get(idxMap[5]));
						if (id != null && id == 0) {
							response.add("TimeRule \"" + name + ") failed: Object (id=0) is reserved for system use.");
							continue;
						}
						List<List<String>> actions = (List<List<String>>) item.get(6);	// timerules.actions + " "
						List<String>trigger = (List<String>) item.get(7);	// timerules.trigger + " "
						AbstractRecurrenceImpl rec = (AbstractRecurrenceImpl) item.get(8);// timerules.recurrence + " "

						long triggerId;
						long macroId;
						long recurrenceId;
						long timeruleId;						
						if (isInsert) {
							triggerId = appctx.getPersistencySession().executeJdbcInsert("INSERT INTO Triggers (organization_id) VALUES (" + appctx.getOrganizationId() + ");");
							{
								// Next unique number
								@SuppressWarnings("unchecked")
								List<List<Object>> maxMacro = appctx.getPersistencySession().executeJdbcQueryArray("SELECT MAX(number) FROM Macros WHERE organization_id = " + appctx.getOrganizationId() + ";");
								int nextNumber = (maxMacro.isEmpty() || maxMacro.get(0).get(0) == null)? 1 : (Integer)maxMacro.get(0).get(0) + 1;
								macroId = appctx.getPersistencySession().executeJdbcInsert("INSERT INTO Macros (organization_id, number, name) VALUES (" + appctx.getOrganizationId() + ", " + nextNumber + ", 'Macro " + StringEscapeUtils.escapeSql(name) + " " + nextNumber + "');");
							}
							recurrenceId = appctx.getPersistencySession().executeJdbcInsert("INSERT INTO Recurrences (organization_id, recurrencytype) VALUES (" + appctx.getOrganizationId() + ", '" + rec.getRecurrencyType().name() + "');");
							timeruleId = appctx.getPersistencySession().executeJdbcInsert("INSERT INTO TimeRules (organization_id, number, name, macro_id, recurrence_id, trigger_id) VALUES (" + appctx.getOrganizationId() + ", " + ((newNumber != null)? newNumber : number) + ", '" + StringEscapeUtils.escapeSql(name) + "', " + macroId + ", " + recurrenceId + ", " + triggerId + ");");
						} else {
							timeruleId = (Integer)idList.get(0).get(0);
							triggerId = (Integer)idList.get(0).get(1);
							recurrenceId = (Integer)idList.get(0).get(2);
							macroId = (Integer)idList.get(0).get(3);
						}
						List<String>triggerValues = (List<String>) item.get(7);// timerules.trigger + " "
						
						// Update Trigger
						appctx.getPersistencySession().executeJdbcCommand("UPDATE Triggers SET " +
								"trigger_type = '" + StringEscapeUtils.escapeSql(triggerValues.get(1)) + "', " +
								"trigger_time = '" + StringEscapeUtils.escapeSql(triggerValues.get(0)) + "' " +
								"WHERE organization_id = " + appctx.getOrganizationId() + " " +
								"AND id = " + triggerId + ";");							
						
						// Update Recurrence
						appctx.getPersistencySession().executeJdbcCommand("UPDATE Recurrences SET " +
								"startdate = " + ((rec.getStartDate() != null)? "'" + StringEscapeUtils.escapeSql(String.valueOf(rec.getStartDate())) + "'" : "NULL") + ", " +
								"enddate = " + ((rec.getEndDate() != null)? "'" + StringEscapeUtils.escapeSql(String.valueOf(rec.getEndDate())) + "'" : "NULL") + ", " +
								"numberofoccurrences = " + ((rec.getNumberOfOccurrences() == null)? 0 : rec.getNumberOfOccurrences().intValue()) + ", " +
								"forever = " + (rec.isForever()? 1 : 0) + ", " +
								"specification = " + ((rec.getSpecification() != null)? "'" + StringEscapeUtils.escapeSql(String.valueOf(rec.getSpecification())) + "'" : "NULL") + ", " +
								"recurrencytype = '" + rec.getRecurrencyType().name() + "', " +
								"exception = " + ((rec.getException() != null)? "'" + StringEscapeUtils.escapeSql(String.valueOf(rec.getException())) + "'" : "NULL") + "  " +
								"WHERE organization_id = " + appctx.getOrganizationId() + " " +
								"AND id = " + recurrenceId + ";");
						
						// Update TimeRule
						appctx.getPersistencySession().executeJdbcCommand("UPDATE TimeRules " +
								"SET number = " + ((newNumber != null)? newNumber : number) + ", " +
								"name = '" + StringEscapeUtils.escapeSql(name) + "', " +
								"is_active = '" + StringEscapeUtils.escapeSql((String) item.get(3)) + "', " +
								"macro_id = " + macroId + ", " +
								"recurrence_id = " + recurrenceId + ", " +
								"trigger_id = " + triggerId + " " +
								"WHERE organization_id = " + appctx.getOrganizationId() + " " +
								"AND id = " + timeruleId + ";");							

						// Update actions
						appctx.getPersistencySession().executeJdbcCommand("DELETE FROM TimeRuleActions WHERE organization_id = " + appctx.getOrganizationId() + " AND timerule_id = " + timeruleId + ";");
						if (actions != null && !actions.isEmpty()) {
							final StringBuilder sb = new StringBuilder();
							sb.append("INSERT INTO TimeRuleActions (organization_id, timerule_id, target, number, parameter, value) VALUES ");
							for (List<String> action: actions) {
								sb.append("(" + appctx.getOrganizationId() + ", " + timeruleId + ", '");
								sb.append(StringEscapeUtils.escapeSql(action.get(0)) + "', '" + StringEscapeUtils.escapeSql(action.get(1)) + "', '" + StringEscapeUtils.escapeSql(action.get(2)) + "', '" + StringEscapeUtils.escapeSql(action.get(3)) + "'), ");
							}
							appctx.getPersistencySession().executeJdbcCommand(sb.toString().substring(0, sb.toString().length() - 2) + ";");
						}
						// Update macro
						final StringBuilder macro = new StringBuilder();
						if (actions != null) {
							for (List<String> action: actions) {
								final StringBuilder xml = new StringBuilder();
								xml.append("<cmd><action>");
								xml.append("<target>" + StringEscapeUtils.escapeXml(action.get(0)) + "</target>");
								xml.append("<number>" + StringEscapeUtils.escapeXml(action.get(1)) + "</number>");
								xml.append("<set>" + StringEscapeUtils.escapeXml(action.get(2)) + "</set>");
								xml.append("<value>" + StringEscapeUtils.escapeXml(action.get(3)) + "</value>");
								xml.append("</action></cmd>");
								macro.append("set xml " + Base64.encodeBytes(xml.toString().getBytes()) + ";");
							}
						}
						appctx.getPersistencySession().executeJdbcCommand("UPDATE Macros SET macro = '" + macro.toString() + "' WHERE organization_id = " + appctx.getOrganizationId() + " AND id = " + macroId  +";");

						if (isActive) {
							appctx.getPersistencySession().executeJdbcCommand("DELETE FROM NextJobs WHERE organization_id = " + appctx.getOrganizationId() + " AND timerule_id = " + timeruleId + ";");
							TimeRule tr = TimeRuleManagerImpl.getInstance().readTimeRule(appctx, (int) timeruleId);
							tr.setActive(isActive);
							AmadeusTimerImpl.getInstance().updateNextJobs(appctx, tr);
						} else {
							appctx.getPersistencySession().executeJdbcCommand("DELETE FROM NextJobs WHERE organization_id = " + appctx.getOrganizationId() + " AND timerule_id = " + timeruleId + ";");
						}
						if (rec != null ) {
							appctx.getPersistencySession().evict(rec);
							appctx.getPersistencySession().remove(rec);
						}
					}
				} catch (Exception exc) {
					exc.printStackTrace();
					response.add("TimeRule \"" + String.valueOf(item.get(idxMap[2])) + " failed: " + ((exc.getCause() == null)? exc.getMessage() : exc.getCause().getMessage()));
				}
			}
		}
		return response;
	}

	@Override
	public List<List<Object>> getDebitorOverview(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		return getDebitorOverview(appctx, objects, null, null);
	}

	@Override
	public List<List<Object>> getDebitorOverview(ApplicationContext appctx, Map<String, List<List<Object>>> objects, 
			String range, String query){
		List<List<Object>> items = new ArrayList<List<Object>>();
		objects.put("debitors.overview", items);
		String rangeClause = buildRangeClause(range, "debitor");
		String queryClause = buildQueryClause(query, "debitor"); 
		@SuppressWarnings("unchecked")
		List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray(
				"SELECT debitors.number, " +		// 0
						"debitors.name, " +			// 1
						"debitors.is_active " +	// 2
						"FROM " +
						"Debitors debitors " +
						"WHERE " +
						"debitors.number <> 0 " +
						"AND (debitors.organization_id = "+appctx.getOrganizationId()+") " +
						StringUtils.trimToEmpty(rangeClause) + StringUtils.trimToEmpty(queryClause) +"ORDER BY debitors.number ASC" + ";");
		for (List<Object> row : data) {
			List<Object> item = new ArrayList<Object>();
			items.add(item);
			item.add(String.valueOf(row.get(0)));
			item.add(StringUtils.trimToEmpty((String)row.get(1)));

			// Active
			item.add(getBoolean(appctx, row, 2));
		}
		return items;
	}

	@Override
	public List<List<Object>> getDebitors(ApplicationContext appctx,
			Map<String, List<List<Object>>> objects) {
		return getDebitors(appctx, objects, null, null);
	}


	@Override
	public List<List<Object>> getDebitors(ApplicationContext appctx,
			Map<String, List<List<Object>>> objects, 
			String range, String query) {
		List<List<Object>> items = new ArrayList<List<Object>>();
		objects.put("debitors", items);
		String rangeClause = buildRangeClause(range, "debitors");
		String queryClause = buildQueryClause(query, "debitors"); 
		@SuppressWarnings("unchecked")
		List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray(
				"SELECT debitors.number, " +		// 0
						"debitors.name, " +		// 1
						"debitors.is_active, " +	// 2
						"debitors.description, " + 	// 3
						"debitors.image, " +	// 4
						"naturalpersons.first_name, " + // 5
						"naturalpersons.middle_name, " + // 6
						"naturalpersons.last_name, " + // 7
						"postaladdresses.street, " + // 8
						"postaladdresses.streetnumber, " + // 9
						"postaladdresses.street2, " + // 10
						"postaladdresses.street3, " + // 11
						"postaladdresses.zipcode, " + // 12
						"postaladdresses.city, " +	// 13
						"postaladdresses.state, " + // 14
						"postaladdresses.country, " + // 15
						"postaladdresses.email, " + // 16
						"postaladdresses.telephone, " + // 17
						"postaladdresses.mobile, " + // 18
						"postaladdresses.fax " + // 19
						"FROM " +
						"(Debitors debitors " +
						"LEFT OUTER JOIN NaturalPersons naturalpersons ON (debitors.natperson_id = naturalpersons.id) " +
						"AND (debitors.organization_id = naturalpersons.organization_id)) " +
						"LEFT OUTER JOIN PostalAddresses postaladdresses " +
						"ON (debitors.postaladdress_id = postaladdresses.id) " +
						"AND (debitors.organization_id = postaladdresses.organization_id) " +
						"WHERE debitors.number <> 0 " +
						"AND (debitors.organization_id = "+appctx.getOrganizationId()+") " +
						StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + 
						" ORDER BY debitors.number ASC;");		
		for (List<Object> row : data) {
			List<Object> item = new ArrayList<Object>();
			items.add(item);
			// number
			int number = (int)row.get(0);
			item.add(String.valueOf(row.get(0)));
			item.add(""); // old number
			item.add(StringUtils.trimToEmpty((String)row.get(1)));
			// Active
			item.add(getBoolean(appctx, row, 2));
			item.add(StringUtils.trimToEmpty((String)row.get(3))); //  Description
			item.add(StringUtils.trimToEmpty((String)row.get(4))); //  Image
			item.add(StringUtils.trimToEmpty((String)row.get(5))); //  Firstname
			item.add(StringUtils.trimToEmpty((String)row.get(6))); //  Middlename      
			item.add(StringUtils.trimToEmpty((String)row.get(7))); //  LastName
			item.add(StringUtils.trimToEmpty((String)row.get(8))); //  Street
			item.add(StringUtils.trimToEmpty((String)row.get(9)));  //  Streetnumber
			item.add(StringUtils.trimToEmpty((String)row.get(10))); //  street2
			item.add(StringUtils.trimToEmpty((String)row.get(11))); //  street3
			item.add(StringUtils.trimToEmpty((String)row.get(12))); //  Zipcode
			item.add(StringUtils.trimToEmpty((String)row.get(13))); //  City
			item.add(StringUtils.trimToEmpty((String)row.get(14))); //  State
			String country = StringUtils.trimToEmpty((String)row.get(15)); //  Country
			country = StringUtils.replaceChars(country, "_", " ");
			item.add(StringUtils.trimToEmpty(country)); 
			item.add(StringUtils.trimToEmpty((String)row.get(16))); //  EMail
			item.add(StringUtils.trimToEmpty((String)row.get(17))); //  Telephone
			item.add(StringUtils.trimToEmpty((String)row.get(18))); //  Mobile
			item.add(StringUtils.trimToEmpty((String)row.get(19))); //  Fax
			 List<List<Object>> voucherObjs = new ArrayList<List<Object>>();
			 item.add(voucherObjs);
			 String vouchersql = "SELECT voucherslocal.number," +  //0
					 "voucherslocal.type, " +   //1
					 "voucherslocal.name," +  //2
					 "SUM(vouchertransactions.balance), " +  //3
					 "voucherslocal.negative_amount, " +   //4
					 "voucherslocal.start_amount," + //5
					 "voucherslocal.qrcode, " +  //6
					 "voucherslocal.id, " +  //7
					 "financialserviceproviders.number" +  //8
					 " FROM (VouchersLocal voucherslocal" +
					 " INNER JOIN Debitors debitors" +
					 " ON (voucherslocal.debitor_id = debitors.id)" +
					 " AND (voucherslocal.organization_id = debitors.organization_id))" +
					 " INNER JOIN FinancialServiceProviders financialserviceproviders" +
					 " ON (voucherslocal.financialserviceprovider_id =  financialserviceproviders.id)" +
					 " AND (voucherslocal.organization_id = financialserviceproviders.organization_id) " +
					 " INNER JOIN VoucherTransactions vouchertransactions" +
					 " ON  " +
					 "   (vouchertransactions.voucher_id = voucherslocal.id)" +
					 " AND (vouchertransactions.organization_id = voucherslocal.organization_id) " +
					 " WHERE (debitors.number =  \'" + number + "\' ) AND debitors.organization_id = " + appctx.getOrganizationId() +
					 " GROUP BY voucherslocal.number, voucherslocal.name";
			 @SuppressWarnings("unchecked")
			List<List<Object>>vouchers = appctx.getPersistencySession().executeJdbcQueryArray(vouchersql);
			 for(List<Object> v : vouchers){
				 List<Object> voucher = new ArrayList<Object>();
				 voucherObjs.add(voucher);
				 voucher.add(String.valueOf(v.get(0))); //  number
				 voucher.add("");//old number
				 voucher.add(StringUtils.trimToEmpty((String)v.get(2))); // name
				 voucher.add('Y');
				 voucher.add(v.get(1)); // type
				 long transactionbalance = ((BigDecimal)v.get(3)).longValue();
				 long startvalue = (long)v.get(5);
				 double t = MathImpl.getInstance().convert(appctx, transactionbalance);
				 voucher.add(t);
				 // Startbetrag
				 double trbd = MathImpl.getInstance().convert(appctx, startvalue);
				 voucher.add(trbd);
				 // Negative amount
				 long negative = (long)v.get(4);
				 double ndbl = MathImpl.getInstance().convert(appctx, negative);
				 voucher.add(ndbl);
				 voucher.add(StringUtils.trimToEmpty((String)v.get(6))); // qrcode
				 voucher.add(number);  // debitor number               
				 voucher.add((int)v.get(8));  //financial serviceprovider number 
				 int vid = (int)v.get(7);
				 List<Integer>articles = new ArrayList<Integer>();
				 voucher.add(articles);
				// Get all articles for this voucher, if there are any
				 String voucherarticle = "SELECT " +
							" salesarticles.number " +
							" FROM (vouchers_salesarticles vouchers_salesarticles " +
							" INNER JOIN SalesArticles salesarticles" +
							" ON (vouchers_salesarticles.organization2_id = salesarticles.organization_id)" +
							" AND (vouchers_salesarticles.salesarticles_id = salesarticles.id))" +
							" INNER JOIN VouchersLocal voucherslocal" +
							" ON (vouchers_salesarticles.organization1_id = voucherslocal.organization_id)" +
							" AND (vouchers_salesarticles.vouchers_id = voucherslocal.id)" +
							" WHERE (voucherslocal.id =  \'" + vid + "\' )" +
							" AND (salesarticles.is_active = 'Y')" +
							" AND vouchers_salesarticles.organization1_id = " + appctx.getOrganizationId();
				 @SuppressWarnings("unchecked")
				List<List<Object>> varticles = appctx.getPersistencySession().executeJdbcQueryArray(voucherarticle);
				 if(varticles != null && varticles.size() > 0){
					 for(List<Object> va : varticles){
						 int artnr = (int)va.get(0);
						 articles.add(artnr);
					 }
				 }
			 }
		}		
		return items;
	}
	
	@Override
	public List<List<Object>> getVouchers(ApplicationContext appctx, Map<String, List<List<Object>>> objects, String range, String query) {
		List<List<Object>> items = new ArrayList<List<Object>>();
		objects.put("vouchers", items);
		String vouchersql = "SELECT voucherslocal.number,  " + //0
				 "voucherslocal.type, " +   //1
				 "voucherslocal.name, " +  //2
				 "SUM(vouchertransactions.balance), " +  //3
				 "voucherslocal.negative_amount, " +   //4
				 "voucherslocal.start_amount," + //5
				 "voucherslocal.qrcode, " +  //6
				 "voucherslocal.id, " +  //7
				 "financialserviceproviders.number, " + //8
				 "voucherslocal.is_active, " + //9
				 "debitors.number " + //10
				 " FROM (VouchersLocal voucherslocal " +
				 " LEFT OUTER JOIN Debitors debitors" +
				 " ON (voucherslocal.debitor_id = debitors.id)" +
				 " AND (voucherslocal.organization_id = debitors.organization_id))" +
				 " INNER JOIN FinancialServiceProviders financialserviceproviders" +
				 " ON (voucherslocal.financialserviceprovider_id =  financialserviceproviders.id)" +
				 " AND (voucherslocal.organization_id = financialserviceproviders.organization_id) " +
				 " LEFT OUTER JOIN VoucherTransactions vouchertransactions " +
				 " ON " +
				 " (vouchertransactions.voucher_id = voucherslocal.id)" +
				 " AND (vouchertransactions.organization_id = voucherslocal.organization_id) " +
				 " GROUP BY voucherslocal.number";
		@SuppressWarnings("unchecked")
		List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray(vouchersql);
		 for(List<Object> row : data){
			 List<Object> item = new ArrayList<Object>();
			 items.add(item);
			 item.add(String.valueOf(row.get(0))); //  number
			 item.add("");//old number
			 item.add(StringUtils.trimToEmpty((String)row.get(2))); // name
			 item.add(row.get(9)); // active
			 item.add(row.get(1)); // type
			 long transactionbalance = row.get(3) == null ? (long)0 : ((BigDecimal)row.get(3)).longValue();
			 long startvalue = (long)row.get(5);
			 double t = MathImpl.getInstance().convert(appctx, transactionbalance);
			 item.add(t);
			 // Startbetrag
			 double trbd = MathImpl.getInstance().convert(appctx, startvalue);
			 item.add(trbd);
			 // Negativbetrag
			 long negative = (long)row.get(4);
			 double ndbl = MathImpl.getInstance().convert(appctx, negative);
			 item.add(ndbl);
			 item.add(StringUtils.trimToEmpty((String)row.get(6))); // qrcode
			 int vid = (int)row.get(7);
			 Integer debitor = row.get(10) == null ? 0 : (int)row.get(10);
			 item.add(debitor);  // debitor number
			 Integer fsp = row.get(8) == null ? 0 : (int)row.get(8);
			 item.add(fsp);  //financial serviceprovider number             
			 List<Integer>articles = new ArrayList<Integer>();
			 item.add(articles);
			// Get all articles for this voucher, if there are any
			 String voucherarticle = "SELECT " +
						" salesarticles.number " +
						" FROM (vouchers_salesarticles vouchers_salesarticles " +
						" INNER JOIN SalesArticles salesarticles" +
						" ON (vouchers_salesarticles.organization2_id = salesarticles.organization_id)" +
						" AND (vouchers_salesarticles.salesarticles_id = salesarticles.id))" +
						" INNER JOIN VouchersLocal voucherslocal" +
						" ON (vouchers_salesarticles.organization1_id = voucherslocal.organization_id)" +
						" AND (vouchers_salesarticles.vouchers_id = voucherslocal.id)" +
						" WHERE (voucherslocal.id =  \'" + vid + "\' )" +
						" AND (salesarticles.is_active = 'Y')" +
						" AND vouchers_salesarticles.organization1_id = " + appctx.getOrganizationId();
			 @SuppressWarnings("unchecked")
			List<List<Object>> varticles = appctx.getPersistencySession().executeJdbcQueryArray(voucherarticle);
			 if(varticles != null && varticles.size() > 0){
				 for(List<Object> va : varticles){
					 int artnr = (int)va.get(0);
					 articles.add(artnr);
				 }
			 }
		 }
		return null;
	}





	@Override
	public List<String> setVouchers(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		List<List<Object>> object = objects.get("vouchers");
		return setVouchers(appctx, object);
	}


	private List<String> setVouchers(ApplicationContext appctx, List<List<Object>> items) {

		// get the indices
		short idxnumber = 0;
		short idxnewnumber = 1;
		short idxcode = 2;
		short idxactive = 3;
		short idxtype = 4;
		short idxtransbalance = 5;
		short idxstartbalance = 6;
		short idxnegativebalance = 7;
		short idxqrcode = 8;
		short idxdebitor = 9;
		short idxserviceprovider = 10;
		short idxarticles = 11;

		List<String> response = new ArrayList<String>();
		if (items == null) return response;

		for (List<Object> item : items) {

			String code = getString(item.get(idxcode));
			Integer number = getInt(item.get(idxnumber));
			Integer newNumber = getInt(item.get(idxnewnumber));
			boolean isActive = ("Y".equalsIgnoreCase(String.valueOf(item.get(idxactive))));
			VoucherType vtype = VoucherType.valueOf(getString(item.get(idxtype)));

			//translate money amounts into the system format:
			long startbalance = getDoubleConverted(appctx, item.get(idxstartbalance));
			long negativebalance = getDoubleConverted(appctx, item.get(idxnegativebalance));
			List<Integer> articles = (List<Integer> ) item.get(idxarticles);


			Integer voucherNumber = null;



			if (vtype == VoucherType.ARTICLE && (articles == null || articles.size() == 0)) {
				response.add("Voucher \"" + code + ") failed: Aricles are missing fo ArticleVoucher ");
				continue;
			}

			//check debitor
			int debitornumber = item.get(idxdebitor) == null ? 0 : getInt(item.get(idxdebitor));
			Debitor debitor = null;
			if (debitornumber != 0) {
				debitor = (Debitor) DebitorDao.getInstance().readByNumber(appctx, debitornumber);
				if (debitor == null) {
					response.add("Voucher \"" + code + ") failed: Debitor with number " + debitornumber + " unknown");
					continue;
				}
			}

			//check if FinancialServiceProvider exists and is a LocalVoucherServiceProvider
			if (item.get(idxserviceprovider) == null) {
				response.add("Voucher \"" + code + ") failed: Please set a FinancialServiceProvider.");
				continue;
			}
			Integer numbersp = getInt(item.get(idxserviceprovider));
			if (numbersp == 0) {
				response.add("Voucher \"" + code + ") failed: Please set a FinancialServiceProvider.");
				continue;
			}


			try {
				List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id, number FROM VouchersLocal WHERE name = '" + StringEscapeUtils.escapeSql(code) + "' AND organization_id = " + appctx.getOrganizationId() + ";");
				boolean isInsert = idList.isEmpty();
				Integer id = isInsert ? null : (Integer) idList.get(0).get(0);

				//0 is reserved for system use
				if (isInsert && number != null && number == 0) {
					response.add("Voucher \"" + code + ") failed: Number 0 is reserved for system use.");
					continue;
				}


				if (numbersp == null) {
					response.add("Voucher \"" + code + ") failed: No ServiceProvider was set.");
					continue;
				}
				FinancialServiceProvider fsp = (FinancialServiceProvider) FinancialServiceProviderDao.getInstance().readByNumber(appctx, numbersp);
				if (fsp == null) {
					response.add("Voucher \"" + code + ") failed: No ServiceProvider with number " + numbersp + " was found ");
					continue;
				}

				if (fsp.getType() != FinancialServiceProviderType.VOUCHERLOCAL) {
					response.add("Voucher \"" + code + ") failed:  ServiceProviderType must be VOUCHERLOCAL");
					continue;
				}

				if (newNumber != null) {
					List<List<Object>> idList2 = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM VouchersLocal WHERE number = " + newNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
					if (!idList2.isEmpty()) {
						response.add("Voucher " + number + ": new number " + newNumber + " is not available.");
						continue;
					}
					//0 is reserved for system use
					if (newNumber == 0) {
						response.add("Voucher \"" + code + ") failed: New number 0 is reserved for system use.");
						continue;
					}
				}

				//if final number is not provided get an autmatically generated one
				voucherNumber = (number != null) ? number : getNextVoucherNumber(appctx);

				if (isInsert) { //insert
					//final check, the code must not already exist
					List<List<Object>> idlist = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM VouchersLocal WHERE name = '" + StringEscapeUtils.escapeSql(code) + "' AND organization_id = " + appctx.getOrganizationId() + ";");
					if (!idlist.isEmpty()) {
						response.add("Voucher \"" + code + ") failed: Code already exist.");
						continue;
					}
					//the number must not already exist either
					idlist = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM VouchersLocal WHERE number = " + voucherNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
					if (!idlist.isEmpty()) {
						response.add("Voucher \"" + voucherNumber + ") failed: Number already exist.");
						continue;
					}

					//check all the article for article vouchers
					List<SalesArticle> listsa = new ArrayList<SalesArticle>();
					if (vtype == VoucherType.ARTICLE) {
						startbalance = 0;
						negativebalance = 0;
						for (int artnr : articles) {
							SalesArticle sa = (SalesArticle) SalesArticleDao.getInstance().readByNumber(appctx,artnr);
							if (sa == null) {
								response.add("Voucher \"" + voucherNumber + ") failed: Article " + artnr + " no found.");
								continue;
							}else if (!sa.isActive() || sa.isLocked()) {
								response.add("Voucher \"" + voucherNumber + ") failed: Article " + sa.getName() + " is locked or inactive.");
							} else {
								listsa.add(sa);
							}
						}
					}

					//then we prepare everythingfor new object
					VoucherLocalImpl voucher = (VoucherLocalImpl) VoucherLocalDao.getInstance().newInstance(appctx);
					voucher.setActive(isActive);
					voucher.setFinancialServiceProvider(fsp);
					voucher.setName(code);
					voucher.setNumber(voucherNumber);
					voucher.setVoucherType(vtype);
					voucher.setStart_amount(startbalance);
					voucher.setNegative_amount(negativebalance);
					voucher.setDebitor(debitor);
					for (SalesArticle s : listsa) {
						voucher.addArticles(s);
					}

					voucher = (VoucherLocalImpl) VoucherLocalSPImpl.getInstance().createNewVoucherFromReplication(appctx, fsp, voucher);


				} else { //update
					String sql = "Update VouchersLocal set is_active = " + (isActive? "'Y'" : "'N'") + " WHERE VouchersLocal.number = " + voucherNumber +  " and organization_id = " + appctx.getOrganizationId();
					appctx.getPersistencySession().createNativeQuery(sql).executeUpdate();
				}
			} catch (Exception exc) {

				exc.printStackTrace();
				response.add("Voucher \"" + (voucherNumber == null ? "" : "number: " + voucherNumber) + " " + code + " failed: " + (exc.getCause() == null ? exc.getMessage() : exc.getCause().getMessage()));

			}
		}
		return response;
	}


	@Override
	public List<String> setDebitors(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {

		List<String> response = new ArrayList<String>();

		List<List<Object>> items = objects.get("debitors");
		if (items == null) return response;

		int idxnumber = 0;
		int idxnewnumber = 1;
		int idxname = 2;
		int idxactive = 3;
		int idxfirstname = 4;
		int idxmiddlename = 5;
		int idxlastname = 6;
		int idxstreet = 7;
		int idxstreetnumber = 8;
		int idxstreet2 = 9;
		int idxstreet3 = 10;
		int idxzipcode = 11;
		int idxcity = 12;
		int idxstate = 13;
		int idxcountry = 14;
		int idxemail = 15;
		int idxtelephone = 16;
		int idxmobile = 17;
		int idxfax = 18;
		int idxvoucher = 19;
		int idxvoucherstart = 19;
		int idxsourcesystem = 21;
		int idxsourceid = 22;
		int idxdescription = 23;

		int[] idxMap = null;

		for (List<Object> item : items) {

			// the first row only sets up the index map
			if (idxMap == null) {
				idxMap = new int[] {idxnumber, idxnewnumber, idxname, idxactive, idxfirstname, idxmiddlename,
						idxlastname, idxstreet, idxstreetnumber, idxstreet2, idxstreet3, idxzipcode,
						idxcity, idxstate, idxcountry, idxemail, idxtelephone, idxmobile, idxfax,idxvoucher,
						idxvoucherstart + 1, idxsourcesystem, idxsourceid, idxdescription};
			} else {
				try {
					String name = getString(item.get(idxMap[idxname]));
					Integer number = getInt(item.get(idxMap[idxnumber]));

					List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id, natperson_id, postaladdress_id, source_system FROM Debitors WHERE number = " + number + " AND organization_id = " + appctx.getOrganizationId() + ";");
					boolean isInsert = idList.isEmpty();
					Integer id = isInsert ? null : (Integer) idList.get(0).get(0);

					//0 is reserved for system use
					if (isInsert && number == 0) {
						response.add("Debitor \"" + name + ") failed: Number 0 is reserved for system use.");
						continue;
					}

					Integer newNumber = getInt(item.get(idxMap[idxnewnumber]));

					if (newNumber != null) {
						List<List<Object>> idList2 = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Debitors WHERE number = " + newNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
						if (!idList2.isEmpty()) {
							response.add("Debitor " + number + ": new number " + newNumber + " is not available.");
							continue;
						}
						//0 is reserved for system use
						if (newNumber == 0) {
							response.add("Debitor \"" + name + ") failed: New number 0 is reserved for system use.");
							continue;
						}
					}

					boolean isActive = ("Y".equalsIgnoreCase(String.valueOf(item.get(idxMap[idxactive]))));
					String firstname = getString(item.get(idxMap[idxfirstname]));
					String middlename = getString(item.get(idxMap[idxmiddlename]));
					String lastname = getString(item.get(idxMap[idxlastname]));
					String street = getString(item.get(idxMap[idxstreet]));
					String streetnumber = getString(item.get(idxMap[idxstreetnumber]));
					String street2 = getString(item.get(idxMap[idxstreet2]));
					String street3 = getString(item.get(idxMap[idxstreet3]));
					String zipcode = getString(item.get(idxMap[idxzipcode]));
					String city = getString(item.get(idxMap[idxcity]));
					String state = getString(item.get(idxMap[idxstate]));
					String country = getString(item.get(idxMap[idxcountry]));
					try {
						country = Country.valueOf(StringUtils.trimToEmpty(StringUtils.replaceChars(country, " ", "_")).toUpperCase()).name();
					} catch (Exception exc) {
						country = Country.GERMANY.name();
					}
					String email = getString(item.get(idxMap[idxemail]));
					String telephone = getString(item.get(idxMap[idxtelephone]));
					String mobile = getString(item.get(idxMap[idxmobile]));
					String fax = getString(item.get(idxMap[idxfax]));

					String sourceSystem = null;
					String sourceId = null;
					if (item.size() == 23) {
						sourceSystem = getString(item.get(idxMap[idxsourcesystem]));
						sourceId = getString(item.get(idxMap[idxsourceid]));
					}

					String description = null;
					if (item.size() == 24) {
						description = getString(item.get(idxMap[idxdescription]));
					}


					if (id != null && id == 0) {
						response.add("Debitor \"" + name + ") failed: Object (id=0) is reserved for system use.");
						continue;
					}

					if (isInsert) { //insert
						Integer natpersNumber = getNextNaturalPersonNumber(appctx);
						String assembledNatPersName = getAssembledNaturalPersonName(appctx, (StringUtils.trimToNull(firstname) == null ? "" : (firstname + " ")) + (StringUtils.trimToNull(middlename) == null ? "" : (middlename + " ")) + lastname, natpersNumber);
						Integer npId = appctx.getPersistencySession().executeJdbcInsert(
								"INSERT INTO NaturalPersons (organization_id, number, name, is_active, first_name, middle_name, last_name) "
								+ "VALUES (" + appctx.getOrganizationId() + ", " + natpersNumber + ", '" + StringEscapeUtils.escapeSql(assembledNatPersName) + "', '" + (isActive ? "Y" : "N") + "', "
								+ makeSqlString(firstname) + ", " + makeSqlString(middlename) + ", '" + StringEscapeUtils.escapeSql(lastname) + "');"
								).intValue();

						Integer postaddrNumber = getNextPostalAddressNumber(appctx);
						String assembledPostAddrName = getAssembledPostalAddressName(appctx, (StringUtils.trimToNull(firstname) == null ? "" : (firstname + " ")) + (StringUtils.trimToNull(middlename) == null ? "" : (middlename + " ")) + lastname, natpersNumber);
						Integer paId = appctx.getPersistencySession().executeJdbcInsert(
								"INSERT INTO PostalAddresses (organization_id, number, name, is_active, street, streetnumber, street2, "
								+ "street3, zipcode,city, state, country, email, telephone, mobile, fax) "
								+ "VALUES (" + appctx.getOrganizationId() + ", " + postaddrNumber + ", '" + StringEscapeUtils.escapeSql(assembledPostAddrName) + "', '" + (isActive ? "Y" : "N") + "', "
								+            makeSqlString(street) + ", " + makeSqlString(streetnumber) + ", " + makeSqlString(street2) + ", "
								+            makeSqlString(street3) + ", " + makeSqlString(zipcode) + ", " + makeSqlString(city) + ", "
								+            makeSqlString(state) + ", " + makeSqlString(country) + ", " + makeSqlString(email) + ", "
								+            makeSqlString(telephone) + ", " + makeSqlString(mobile) + ", " + makeSqlString(fax) + ");"
								).intValue();
						Integer debitorNumber = (number != null) ? number : getNextDebitorNumber(appctx);
						Integer debId = appctx.getPersistencySession().executeJdbcInsert(
								"INSERT INTO Debitors (organization_id, number, name, is_active, natperson_id, postaladdress_id, description,"
								+ "source_system, source_id) VALUES (" + appctx.getOrganizationId() + ", " + debitorNumber + ", '" + StringEscapeUtils.escapeSql(name) + "', '" + (isActive ? "Y" : "N") + "', " + npId + ", " + paId + ", " + makeSqlString(description) + ", " + makeSqlString(sourceSystem) + ", " + makeSqlString(sourceId) + ");"
								).intValue();
					} else { //update
						String source = (String) idList.get(0).get(3);
						if (StringUtils.trimToNull(source) == null) { //only debitors without a source system are updated
							Integer npId = (Integer) idList.get(0).get(1);
							appctx.getPersistencySession().executeJdbcCommand("UPDATE NaturalPersons SET is_active = '" + (isActive ? "Y" : "N") + "', first_name = " + makeSqlString(firstname) + ", middle_name = " + makeSqlString(middlename) + ", last_name = " + makeSqlString(lastname) + " WHERE organization_id = " + appctx.getOrganizationId() + " AND id = " + npId + ";");
							Integer paId = (Integer) idList.get(0).get(2);
							appctx.getPersistencySession().executeJdbcCommand("UPDATE PostalAddresses SET is_active = '" + (isActive ? "Y" : "N") + "', street = " + makeSqlString(street) + ", streetnumber = " + makeSqlString(streetnumber) + ", street2 = " + makeSqlString(street2) + ", street3 = " + makeSqlString(street3) + ", zipcode = " + makeSqlString(zipcode) + ", city = " + makeSqlString(city) + ", email = " + makeSqlString(email) + ", telephone = " + makeSqlString(telephone) + ", mobile = " + makeSqlString(mobile) + ", fax = " + makeSqlString(fax) + ", state = " + makeSqlString(state) + ", country = " + makeSqlString(country) + " WHERE organization_id = " + appctx.getOrganizationId() + " AND id = " + paId + ";");
							Integer debId = (Integer) idList.get(0).get(0);
							appctx.getPersistencySession().executeJdbcCommand("UPDATE Debitors SET number = " + (newNumber != null ? newNumber : number) + ", name = " + makeSqlString(name) + ", description = " + makeSqlString(description) + ", is_active = '" + (isActive ? "Y" : "N") + "' WHERE organization_id = " + appctx.getOrganizationId() + " AND id = " + debId + ";");
						} else {
							response.add("Debitor \"" + name + ") failed: Debitor is under control from " + source);
						}
					}

					// Set all the vouchers of this debitor.
					List<List<Object>> voucher = (List<List<Object>>) item.get(idxvoucher);
					response.addAll(setVouchers(appctx, voucher));

				} catch (Exception exc) {
					exc.printStackTrace();
					response.add("Debitor \"" + item.get(idxMap[idxname]) + " failed: " + (exc.getCause() == null ? exc.getMessage() : exc.getCause().getMessage()));
				}
			}
		}
		return response;
	}


	private Integer nextNaturalPersonNumber = null;

	private Integer getNextNaturalPersonNumber(ApplicationContext appctx) {
		try {
			if(nextNaturalPersonNumber == null) {
				List<List<Object>> nbrs = appctx.getPersistencySession().executeJdbcQueryArray("SELECT MAX(number) + 1 FROM NaturalPersons " + "WHERE organization_id = " + appctx.getOrganizationId() + ";");
				if(nbrs.isEmpty()) {
					nextNaturalPersonNumber = 1;
				} else {
					nextNaturalPersonNumber = ((Long) nbrs.get(0).get(0)).intValue();
				}
			} else {
				nextNaturalPersonNumber++;
			}
		} catch (Exception exc) {
			return 1;
		}
		return nextNaturalPersonNumber;
	}

	private String getAssembledNaturalPersonName(ApplicationContext appctx, String basename, Integer number) {
		String n = basename + " #" + number;
		int ctr = 1;
		while(!appctx.getPersistencySession().executeJdbcQueryArray("SElECT id FROM NaturalPersons " + "WHERE organization_id = " + appctx.getOrganizationId() + " AND name = '" + StringEscapeUtils.escapeSql(n) + "';").isEmpty()) {
			n = basename + " #" + number + " (" + (ctr++) + ")";
		}
		return n;
	}


	private Integer nextPostalAddressNumber = null;

	private Integer getNextPostalAddressNumber(ApplicationContext appctx) {
		try {
			if(nextPostalAddressNumber == null) {
				List<List<Object>> nbrs = appctx.getPersistencySession().executeJdbcQueryArray("SELECT MAX(number) + 1 FROM PostalAddresses " + "WHERE organization_id = " + appctx.getOrganizationId() + ";");
				if(nbrs.isEmpty()) {
					nextPostalAddressNumber = 1;
				} else {
					nextPostalAddressNumber = ((Long) nbrs.get(0).get(0)).intValue();
				}
			} else {
				nextPostalAddressNumber++;
			}
		} catch (Exception exc) {
			return 1;
		}
		return nextPostalAddressNumber;
	}


	private String getAssembledPostalAddressName(ApplicationContext appctx, String basename, Integer number) {
		String n = basename + " #" + number;
		int ctr = 1;
		while(!appctx.getPersistencySession().executeJdbcQueryArray("SElECT id FROM PostalAddresses " + "WHERE organization_id = " + appctx.getOrganizationId() + " AND name = '" + StringEscapeUtils.escapeSql(n) + "';").isEmpty()) {
			n = basename + " #" + number + " (" + (ctr++) + ")";
		}
		return n;
	}


	private Integer nextDebitorNumber = null;

	private Integer getNextDebitorNumber(ApplicationContext appctx) {
		try {
			if(nextDebitorNumber == null) {
				List<List<Object>> nbrs = appctx.getPersistencySession().executeJdbcQueryArray("SELECT MAX(number) + 1 FROM Debitors " + "WHERE organization_id = " + appctx.getOrganizationId() + ";");
				if(nbrs.isEmpty()) {
					nextDebitorNumber = 1;
				} else {
					nextDebitorNumber = ((Long) nbrs.get(0).get(0)).intValue();
				}
			} else {
				nextDebitorNumber++;
			}
		} catch (Exception exc) {
			return 1;
		}
		return nextDebitorNumber;
	}

	private Integer nextVoucherNumber = null;



	private Integer getNextVoucherNumber(ApplicationContext appctx) {
		try {
			if(nextVoucherNumber == null) {
				List<List<Object>> nbrs = appctx.getPersistencySession().executeJdbcQueryArray("SELECT MAX(number) + 1 FROM VouchersLocal " + "WHERE organization_id = " + appctx.getOrganizationId() + ";");
				if(nbrs.isEmpty()) {
					nextVoucherNumber = 1;
				} else {
					nextVoucherNumber = ((Long) nbrs.get(0).get(0)).intValue();
				}
			} else {
				nextVoucherNumber++;
			}
		} catch (Exception exc) {
			return 1;
		}
		return nextVoucherNumber;
	}




	private String buildRangeClause(String range, String tableAlias) {
		String rangeClause = "";
		if (StringUtils.trimToNull(range) != null) {
			String[] ranges = range.split(",");
			for (String iter : ranges) {
				String r = StringUtils.trimToNull(iter);
				// only digits, dashes and blanks may reach the SQL text
				if (r != null && !"-".equals(r) && StringUtils.containsOnly(r, "0123456789- ")) {
					if (r.startsWith("-")) {
						rangeClause += " OR (" + tableAlias + ".number <= " + StringUtils.substringAfter(r, "-") + ")";
					} else if (r.endsWith("-")) {
						rangeClause += " OR (" + tableAlias + ".number >= " + StringUtils.substringBefore(r, "-") + ")";
					} else if (r.contains("-")) {
						rangeClause += " OR ((" + tableAlias + ".number >= " + StringUtils.substringBefore(r, "-") + ") AND (" + tableAlias + ".number <= " + StringUtils.substringAfter(r, "-") + "))";
					} else {
						rangeClause += " OR (" + tableAlias + ".number = " + r + ")";
					}
				}
			}
			if (rangeClause.startsWith(" OR ")) {
				rangeClause = " AND (" + rangeClause.substring(4) + ")";
			} else {
				rangeClause = "";
			}
		}
		return rangeClause;
	}

	private String buildQueryClause(String query, String tableAlias) {
		String queryClause = "";
		if (StringUtils.trimToNull(query) != null) {
			queryClause += " AND (LOWER(" + tableAlias + ".name) LIKE \'%" + StringEscapeUtils.escapeSql(StringUtils.trimToEmpty(query).toLowerCase()) + "%\')";
		}
		return queryClause;
	}

	private Object getBoolean(ApplicationContext appctx, List<Object> row, int idx) {
		return StringUtils.trimToEmpty((String) row.get(idx));
	}

	public String getValue(ApplicationContext appctx, List<Object> row, int idx) {
		return (row.get(idx) != null) ? String.valueOf(row.get(idx)) : "";
	}

	public String getFormattedDouble(ApplicationContext appctx, List<Object> row, int idx) {
		return (row.get(idx) != null) ? formatDouble(MathImpl.getInstance().convert(appctx, (Long) row.get(idx))) : "";
	}

	public String getFormattedDoubleXml(ApplicationContext appctx, List<Object> row, int idx) {
		return (row.get(idx) != null) ? formatDoubleXml(MathImpl.getInstance().convert(appctx, (Long) row.get(idx))) : "";
	}

	private Integer getInt(Object value) {
		if (value == null) {
			return null;
		}

		if (value instanceof Integer) {
			return (Integer) value;
		}

		try {
			return Integer.valueOf(StringUtils.substringBefore(String.valueOf(value).replace(',', '.'), "."));
		} catch (Exception exc) {
			return null;
		}
	}

	private Double getDouble(Object value) {
		if (value == null) {
			return null;
		}

		if (value instanceof Double) {
			return (Double) value;
		}

		try {
			return Double.valueOf(String.valueOf(value).replace(',', '.'));
		} catch (Exception exc) {
			return null;
		}
	}

	private Long getDoubleConverted(ApplicationContext appctx, Object value) {
		Double dbl = this.getDouble(value);

		if (dbl == null) {
			return null;
		}

		return MathImpl.getInstance().convert(appctx, dbl);
	}

	private String getString(Object value) {
		if (value == null) {
			return null;
		}

		try {
			return StringUtils.trimToNull(String.valueOf(value)).replace("\"", "").replace("'", "");
		} catch (Exception exc) {
			return null;
		}
	}


	// --- SQL HELPERS -----------------------------------------------------------
	private String makeSqlString(String text) {
		if (text == null) {
			return "NULL";
		}
		return "'" + text + "'";
	}

	private String makeSqlLong(ApplicationContext appctx, String number) {
		if (number == null) {
			return "NULL";
		}
		try {
			return String.valueOf(MathImpl.getInstance().convert(appctx, Double.valueOf(number)));
		} catch (Exception exc) {
			return "0";
		}
	}

	private String makeSqlInt(Integer number) {
		if (number == null) {
			return "NULL";
		}
		return String.valueOf(number);
	}

	// --- PROTECTED ----------------------------------------------------------------------------------------------------------------------------------------
	protected String formatDouble(double dbl) {
		return formatDouble(dbl, Locale.GERMANY);
	}

	protected String formatDoubleXml(double dbl) {
		return formatDouble(dbl, Locale.US).replace(",", "");
	}

	protected String formatDouble(double dbl, Locale locale) {
		NumberFormat f = NumberFormat.getInstance(locale);
		f.setMaximumFractionDigits(2);
		f.setMinimumFractionDigits(2);
		return f.format(dbl);
	}

	// --- PUBLIC ----------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public List<List<Object>> getPlulist(ApplicationContext appctx, Map<String, List<List<Object>>> objects, String range, String query) {
		List<List<Object>> plulists = new ArrayList<List<Object>>();
		objects.put("plulists", plulists);

		String rangeClause = buildRangeClause(range, "plulists");
		String queryClause = buildQueryClause(query, "plulists");

		List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT plulist.number, plulist.name, plulist.is_active, plulist.description, plulist.image" + " FROM PluLists plulist" + " WHERE (plulist.id <> 0) AND (plulist.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " ORDER BY plulist.number ASC;");

		for (List<Object> row : data) {
			List<Object> plulist = new ArrayList<Object>();
			plulists.add(plulist);
			plulist.add(String.valueOf(row.get(0)));
			plulist.add("");
			plulist.add(StringUtils.trimToEmpty((String) row.get(1)));
			plulist.add(this.getBoolean(appctx, row, 2));
			plulist.add(StringUtils.trimToEmpty((String) row.get(3)));
			plulist.add(StringUtils.trimToEmpty((String) row.get(4)));
		}

		return plulists;
	}

	@Override
	public List<List<Object>> getPluNumber(ApplicationContext appctx, Map<String, List<List<Object>>> objects, String range, String query) {

		List<List<Object>> plulnumbers = new ArrayList<List<Object>>();
		objects.put("plunumbers", plulnumbers);

		String rangeClause = this.buildRangeClause(range, "plunumbers");
		String queryClause = this.buildQueryClause(query, "plunumbers");

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT plunumbers.number, plunumbers.alphacode, salesarticles.number, pricelevels.number, plulist.number, plunumbers.is_active,  plunumbers.description, plunumbers.image");
		sql.append(" FROM ((PluNumbers plunumbers ");
		sql.append(" LEFT OUTER JOIN SalesArticles salesarticles ON (plunumbers.article_id = salesarticles.id) AND (plunumbers.organization_id = salesarticles.organization_id)) ");
		sql.append(" LEFT OUTER JOIN PriceLevels pricelevels ON (plunumbers.pricelevel = pricelevels.id) AND (plunumbers.organization_id = pricelevels.organization_id)) ");
		sql.append(" LEFT OUTER JOIN PluLists plulist ON (plunumbers.list = plulist.id) AND (plunumbers.organization_id = plulist.organization_id) ");

		List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray(
				sql.toString() + " WHERE (plulist.id <> 0) AND (plulist.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " ORDER BY plulist.number ASC;");

		for (List<Object> row : data) {
			List<Object> plunumber = new ArrayList<Object>();
			plulnumbers.add(plunumber);
			plunumber.add(String.valueOf(row.get(0)));
			plunumber.add("");
			plunumber.add(StringUtils.trimToEmpty((String) row.get(1)));
			plunumber.add(String.valueOf(row.get(2)));
			plunumber.add(String.valueOf(row.get(3)));
			plunumber.add(String.valueOf(row.get(4)));
			plunumber.add(this.getBoolean(appctx, row, 5));
			plunumber.add(StringUtils.trimToEmpty((String) row.get(6)));
			plunumber.add(StringUtils.trimToEmpty((String) row.get(7)));
		}

		return plulnumbers;
	}

	@Override
	public List<String> setPlulist(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		List<String> response = new ArrayList<String>();

		List<List<Object>> items = objects.get("plulists");
		List<List<Object>> zero = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM PluLists WHERE id = 0 AND organization_id = " + appctx.getOrganizationId() + ";");

		if (zero.isEmpty()) {
			appctx.getPersistencySession().executeJdbcCommand("INSERT INTO PluLists (organization_id, number, name) VALUES (" + appctx.getOrganizationId() + ", 0, 'Keine Zuordnung');");
			appctx.getPersistencySession().executeJdbcCommand("UPDATE PluLists SET id=0 WHERE number=0;");
		}

		if (items != null) {

			for (List<Object> item : items) {
				if (item != null && item.size() != 0) {
					try {
						Integer number = this.getInt(item.get(0));
						List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM PluLists WHERE number = " + number + " AND organization_id = " + appctx.getOrganizationId() + ";");
						boolean isInsert = idList.isEmpty();
						Integer id = isInsert ? null : (Integer) idList.get(0).get(0);

						Integer newNumber = this.getInt(item.get(1));
						String name = this.getString(item.get(2));
						boolean isActive = "Y".equalsIgnoreCase(String.valueOf(item.get(3)));

						String description = getString(item.get(4));
						String image = getString(item.get(5));

						if (id != null && id == 0) {
							response.add("PluList \"" + name + "\" (" + number + ") failed: Object (id=0) is reserved for system use.");
						} else if (isInsert) {
							String insert = "INSERT INTO Plulists (organization_id, number, name, is_active" + ((description != null) ? ", description" : "") + ((image != null) ? ", image" : "") + ") VALUES(" + appctx.getOrganizationId() + ", " + number + ", '" + StringEscapeUtils.escapeSql(name) + "', '" + (isActive ? "Y" : "N") + "'" + ((description == null) ? "" : ", " + makeSqlString(description)) + ((image == null) ? "" : (", " + makeSqlString(image))) + ");";
							appctx.getPersistencySession().executeJdbcCommand(insert);
						} else {

							String update = "UPDATE PluLists SET version = version + 1, number = " + ((newNumber != null) ? newNumber : number) + ", name = '" + StringEscapeUtils.escapeSql(name) + "', is_active = '" + (isActive ? "Y" : "N") + "'" + ((description != null) ? ", description=" + makeSqlString(description) : "") + ((image != null) ? ", image=" + makeSqlString(image) : "") + " WHERE id = " + id + " AND organization_id = " + appctx.getOrganizationId() + ";";
							appctx.getPersistencySession().executeJdbcCommand(update);
						}

					} catch (Exception exc) {
						exc.printStackTrace();
						response.add("PluList \"" + String.valueOf(item.get(2)) + "\" (" + StringUtils.substringBefore(String.valueOf(item.get(0)).replace(',', '.'), ".") + ") failed: " + ((exc.getCause() == null) ? exc.getMessage() : exc.getCause().getMessage()));
					}
				}
			}
		}

		return response;
	}

	@Override
	public List<String> setPluNumber(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		List<String> response = new ArrayList<String>();
		List<List<Object>> items = objects.get("plunumbers");

		if (items != null) {

			for (List<Object> item : items) {
				try {

					if (item != null && item.size() != 0) {

						Integer newNumber = this.getInt(item.get(1));
						String alphacode = this.getString(item.get(2));
						Integer artikelnr = this.getInt(item.get(3));
						Integer pricelevel = this.getInt(item.get(4));
						pricelevel = ((pricelevel != null) ? ((pricelevel == 0) ? null : pricelevel) : pricelevel);
						Integer plulist = this.getInt(item.get(5));
						boolean isActive = "Y".equalsIgnoreCase(String.valueOf(item.get(6)));
						String description = getString(item.get(7));
						String image = getString(item.get(8));
						Integer number = this.getInt(item.get(0));

						List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM PluNumbers WHERE number = " + number + " AND organization_id = " + appctx.getOrganizationId() + ";");
						boolean isInsert = idList.isEmpty();
						Integer id = isInsert ? null : (Integer) idList.get(0).get(0);

						//          Is PluNumber in use by any article ?
						List<List<Object>> tmp = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number FROM SalesArticles WHERE number = " + number + " AND organization_id = " + appctx.getOrganizationId() + ";");
						if (!tmp.isEmpty()) {
							response.add("PluNumber \"" + number + "\" (" + alphacode + ") failed: " + "Object is used in SalesArticles " + number);
							continue;
						}

						//          Does referenced article exsist ?
						tmp = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM SalesArticles WHERE number = " + artikelnr + " AND organization_id = " + appctx.getOrganizationId() + ";");
						if (tmp.isEmpty()) {
							response.add("PluNumber \"" + number + "\" (" + alphacode + ") failed: " + "SalesArticles " + artikelnr + " unknown");
							continue;
						}
						int idarticle = (Integer) tmp.get(0).get(0);

						//          Does referenced pluage exsist ?
						tmp = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, id FROM PluLists WHERE number = " + plulist + " AND organization_id = " + appctx.getOrganizationId() + ";");
						if (tmp.isEmpty()) {
							response.add("PluNumber \"" + number + "\" (" + alphacode + ") failed: " + "Unknown PluList " + "( " + plulist.intValue() + ") ");
							continue;
						}
						int idplulist = (Integer) tmp.get(0).get(1);

						//          Does  referenced pricelevel exists ?
						Integer idprlevel = null;
						if (pricelevel != null) {
							tmp = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, id FROM PriceLevels WHERE number = " + pricelevel + " AND organization_id = " + appctx.getOrganizationId() + ";");
							if (tmp.isEmpty()) {
								response.add("PluNumber \"" + number + "\" (" + alphacode + ") failed: " + "Unknown Pricelevel " + "( " + pricelevel.intValue() + ") ");
								continue;
							} else {
								idprlevel = (Integer) tmp.get(0).get(1);
							}
						}

						//          Is the alphcode not already in use ?
						if (alphacode != null) {
							tmp = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number FROM PluNumbers WHERE alphacode = '" + StringEscapeUtils.escapeSql(alphacode) + "' AND number <> " + number + " AND organization_id = " + appctx.getOrganizationId() + ";");
							if (!tmp.isEmpty()) {
								response.add("PluNumber \"" + number + "\" (" + alphacode + ") failed: " + "Alphcode already in use " + "( " + alphacode + ") ");
								continue;
							}
						}

						if (id != null && id == 0) {
							response.add("PluNumber \"" + number + "\" (" + alphacode + ") failed: Object (id=0) is reserved for system use.");
						} else if (isInsert) {
							StringBuilder insert = new StringBuilder();
							insert.append("INSERT INTO PluNumbers (organization_id, number, alphacode, list, pricelevel, article_id, is_active");
							insert.append(((description != null) ? ", description" : ""));
							insert.append(((image != null) ? ", image" : ""));
							insert.append(") VALUES(");
							insert.append(appctx.getOrganizationId() + ", ");
							insert.append(number + ", ");
							insert.append("'" + StringEscapeUtils.escapeSql(alphacode) + "', ");
							insert.append(idplulist + ", ");
							insert.append(idprlevel + ", ");
							insert.append(idarticle + ", ");
							insert.append(isActive ? "'Y'" : "'N'");
							insert.append(((description == null) ? "" : ", " + makeSqlString(description)));
							insert.append(((image == null) ? "" : (", " + makeSqlString(image))));
							insert.append(");");
							appctx.getPersistencySession().executeJdbcCommand(insert.toString());
						} else {
							StringBuilder update = new StringBuilder();
							update.append("UPDATE PluNumbers SET ");
							update.append("version = " + ("version + 1") + ", ");
							update.append(" number = " + ((newNumber != null) ? newNumber : number) + ", ");
							update.append(" alphacode = '" + StringEscapeUtils.escapeSql(alphacode) + "', ");
							update.append(" list = " + idplulist + ", ");
							update.append(" pricelevel = " + idprlevel + ", ");
							update.append(" article_id = " + idarticle + ", ");
							update.append(" is_active = '" + (isActive ? "Y" : "N") + "'");
							update.append(((description != null) ? ", description=" + makeSqlString(description) : ""));
							update.append(((image != null) ? ", image=" + makeSqlString(image) : ""));
							update.append(" WHERE id = " + id + " AND organization_id = " + appctx.getOrganizationId() + ";");
							appctx.getPersistencySession().executeJdbcCommand(update.toString());

						}

					}

				} catch (Exception e) {
					e.printStackTrace();
					response.add("PluNumber \"" + String.valueOf(item.get(0)) + "\" (" + StringUtils.substringBefore(String.valueOf(item.get(0)).replace(',', '.'), ".") + ") failed: " + e.getMessage());
				}
			}
		}

		return response;
	}

}

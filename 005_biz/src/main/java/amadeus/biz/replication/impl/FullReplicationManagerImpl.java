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

}

package amadeus.biz.replication.impl;

import amadeus.authentication.GlobalUser;
import amadeus.authentication.impl.AuthenticationManagerImpl;
import amadeus.authentication.impl.GlobalUserImpl;
import amadeus.biz.replication.FullReplicationManager;
import amadeus.common.ApplicationContext;
import amadeus.permissions.User;
import amadeus.permissions.dao.UserDao;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public final class FullReplicationManagerImpl implements FullReplicationManager {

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
}

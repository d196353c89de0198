package amadeus.biz.replication.impl;
import amadeus.biz.replication.FullReplicationManager;
import amadeus.common.ApplicationContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public final class FullReplicationManagerImpl implements FullReplicationManager {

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

}

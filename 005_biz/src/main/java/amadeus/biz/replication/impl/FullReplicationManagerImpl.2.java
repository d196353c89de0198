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

}

package amadeus.biz.replication.impl;

import amadeus.biz.replication.FullReplicationManager;
import amadeus.branch.article.SortOrder;
import amadeus.branch.article.impl.SortOrderSequenceManagerImpl;
import amadeus.branch.documents.VirtualDocument;
import amadeus.branch.documents.types.DocumentType;
import amadeus.common.ApplicationContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public final class FullReplicationManagerImpl implements FullReplicationManager {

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

}

package amadeus.biz.replication.impl;
import amadeus.biz.replication.FullReplicationManager;
import amadeus.common.ApplicationContext;
import amadeus.tools.MathImpl;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public final class FullReplicationManagerImpl implements FullReplicationManager {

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

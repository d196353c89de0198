package amadeus.biz.replication.impl;

import amadeus.biz.push.impl.Base64;
import amadeus.biz.replication.FullReplicationManager;
import amadeus.biz.timer.TimeRule;
import amadeus.biz.timer.impl.AmadeusTimerImpl;
import amadeus.biz.timer.impl.TimeRuleManagerImpl;
import amadeus.biz.timer.recurrences.impl.AbstractRecurrenceImpl;
import amadeus.common.ApplicationContext;
import amadeus.tools.MathImpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Standard implementation for {@link FullReplicationManager} interface.
 * @see FullReplicationManager
 * 
 */
public final class FullReplicationManagerImpl
implements FullReplicationManager {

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
				 double t = (double) MathImpl.getInstance().convert(appctx, transactionbalance);
				 voucher.add(t);
				 // Startbetrag
				 double trbd = (double) MathImpl.getInstance().convert(appctx, startvalue);
				 voucher.add(trbd);
				 // Negative amount
				 long negative = (long)v.get(4);
				 double ndbl = (double) MathImpl.getInstance().convert(appctx, negative);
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
			 double t = (double) MathImpl.getInstance().convert(appctx, transactionbalance);
			 item.add(t);
			 // Startbetrag
			 double trbd = (double) MathImpl.getInstance().convert(appctx, startvalue);
			 item.add(trbd);
			 // Negativbetrag
			 long negative = (long)row.get(4);
			 double ndbl = (double) MathImpl.getInstance().convert(appctx, negative);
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


}

package amadeus.biz.replication.impl;

import amadeus.biz.replication.FullReplicationManager;
import amadeus.branch.article.Colour;
import amadeus.branch.article.SalesArticleType;
import amadeus.common.ApplicationContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Implementation der Replikationsschnittstelle
 */
public final class FullReplicationManagerImpl implements FullReplicationManager {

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

}

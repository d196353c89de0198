package amadeus.biz.replication.impl;

import amadeus.biz.replication.FullReplicationManager;
import amadeus.common.ApplicationContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

public final class FullReplicationManagerImpl implements FullReplicationManager {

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

}

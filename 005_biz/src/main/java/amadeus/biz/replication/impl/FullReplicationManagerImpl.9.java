package amadeus.biz.replication.impl;

import amadeus.biz.replication.FullReplicationManager;
import amadeus.branch.article.Colour;
import amadeus.common.ApplicationContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

public final class FullReplicationManagerImpl implements FullReplicationManager {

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
}

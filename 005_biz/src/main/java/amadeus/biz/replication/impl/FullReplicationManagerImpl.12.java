package amadeus.biz.replication.impl;

import amadeus.biz.replication.FullReplicationManager;
import amadeus.branch.article.Colour;
import amadeus.branch.article.SalesArticleType;
import amadeus.branch.article.dao.SalesArticleDao;
import amadeus.common.ApplicationContext;
import amadeus.common.exceptions.AmadeusConfigurationException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

/**
 * Replicates sales articles for the organization in the context from row-based import data into
 * SalesArticles and its dependent tables, and returns one message per rejected article, price or
 * lookup; an empty list means every row was applied.
 */
public final class FullReplicationManagerImpl implements FullReplicationManager {

    @Override
    public List<String> setArticles(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {

        final List<String> response = new ArrayList<>();
        final List<List<Object>> items = objects.get("articles");

        // Ensures the reserved article with id 0 and number 0 exists before any row is processed,
        // so references to detail category 0 and mec code 0 have a placeholder article to pair
        // with.
        final List<List<Object>> zero = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM SalesArticles WHERE id = 0 AND organization_id = " + appctx.getOrganizationId() + ";");
        if (zero.isEmpty()) {
            // The row is inserted with number 0 and then renumbered to id 0 by the next statement,
            // so the two commands must stay in this order.
            appctx.getPersistencySession().executeJdbcCommand("INSERT INTO SalesArticles (organization_id, number, name, detailcategory_id, meccode_id) VALUES (" + appctx.getOrganizationId() + ", 0, 'Keine Zuordnung', 0, 0);");
            // This update matches on number 0 without an organization filter, so it renumbers
            // every number-0 article of every organization to id 0.
            appctx.getPersistencySession().executeJdbcCommand("UPDATE SalesArticles SET id=0 WHERE number=0;");
        }

        // The reserved article is created even when no article rows are supplied, so the call is
        // never a pure no-op.
        if (items == null) {
            return response;
        }

        boolean firstLine = true;

        for (List<Object> item : items) {

            // The first row of the table is treated as column headers and never imported.
            if (firstLine) {
                firstLine = false;
                continue;
            }

            // Any exception in one row is reported for that row only and processing continues with
            // the next row, so a bad row never stops the batch.
            try {

                final Integer number = getInt(item.get(0));
                // An existing article is found by its number within the organization; no match
                // means the row becomes an insert.
                List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM SalesArticles WHERE number = " + number + " AND organization_id = " + appctx.getOrganizationId() + ";");
                final boolean isInsert = idList.isEmpty();
                // The id is cast straight to Integer, so the persistence layer must return id
                // columns as Integer or this row fails with a ClassCastException caught below.
                Integer id = isInsert ? null : (Integer) idList.get(0).get(0);

                final Integer newNumber = getInt(item.get(1));
                final String name = makeSqlString(getString(item.get(2)));
                // Only "Y" in any case counts as active; any other value, including null, is
                // stored as "N".
                final String isActive = makeSqlString("Y".equalsIgnoreCase(String.valueOf(item.get(3))) ? "Y" : "N");
                final String description = makeSqlString(getString(item.get(4)));
                final String image = makeSqlString(getString(item.get(5)));

                // A supplied new number that is already taken rejects the row before the
                // reserved-number check, so that message wins when both apply.
                if (newNumber != null) {
                    idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM SalesArticles WHERE number = " + newNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
                    if (!idList.isEmpty()) {
                        response.add("Article \"" + name + "\" (" + number + ") failed: new number is already in use.");
                        continue;
                    }
                }

                // Number 0 is reserved: a row that would touch the article with id 0 or rename to
                // number 0 is rejected.
                if ((id != null && id.intValue() == 0) || (newNumber != null && newNumber.intValue() == 0)) {
                    response.add("Article \"" + name + "\" (" + number + ") failed: Object (number=0) is reserved for system use.");
                    continue;
                }

                // Renumbering is refused; a new number is only accepted when it is null, 0 or
                // equal to the current number, and 0 was already rejected above.
                if (newNumber != null && newNumber.intValue() != 0 && !newNumber.equals(number)) {
                    response.add("Article \"" + name + "\" (" + number + ") failed: newNumber not supported for Articles.");
                    continue;
                }

                // Artikelnummer darf nicht in der PLU-Liste enthalten sein
                idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number FROM PluNumbers WHERE number = " + number + " AND organization_id = " + appctx.getOrganizationId() + ";");
                if (!idList.isEmpty()) {
                    response.add("Article \"" + number + "\" (" + number + ") failed: Artikelnumber in PluList ");
                    continue;
                }

                SalesArticleType type;
                try {
                    // An unknown or missing type name falls back to MAIN instead of failing the
                    // row.
                    type = SalesArticleType.valueOf(getString(item.get(6)));
                }
                catch (Exception exc) {
                    type = SalesArticleType.MAIN;
                }

                final String name1 = makeSqlString(getString(item.get(7)));
                final String name2 = makeSqlString(getString(item.get(8)));
                final String name3 = makeSqlString(getString(item.get(9)));
                final String name4 = makeSqlString(getString(item.get(10)));
                final String name5 = makeSqlString(getString(item.get(11)));
                final String description1 = makeSqlString(getString(item.get(12)));
                final String description2 = makeSqlString(getString(item.get(13)));
                final String description3 = makeSqlString(getString(item.get(14)));
                final String description4 = makeSqlString(getString(item.get(15)));
                final String description5 = makeSqlString(getString(item.get(16)));
                final String displayname = makeSqlString(getString(item.get(17)));
                final String instructions = makeSqlString(getString(item.get(18)));
                // For these four flags both "true" and "Y", in any case, mean "Y"; everything else
                // means "N".
                String isMinusPrice = makeSqlString(("true".equalsIgnoreCase(String.valueOf(item.get(19))) || "Y".equalsIgnoreCase(String.valueOf(item.get(19))) ? "Y" : "N"));
                String isLocked = makeSqlString(("true".equalsIgnoreCase(String.valueOf(item.get(20))) || "Y".equalsIgnoreCase(String.valueOf(item.get(20))) ? "Y" : "N"));
                String issplit = makeSqlString(("true".equalsIgnoreCase(String.valueOf(item.get(21))) || "Y".equalsIgnoreCase(String.valueOf(item.get(21))) ? "Y" : "N"));
                String isnegativeTender  = makeSqlString(("true".equalsIgnoreCase(String.valueOf(item.get(22))) || "Y".equalsIgnoreCase(String.valueOf(item.get(22))) ? "Y" : "N"));
                Colour colour;
                try {
                    // An unknown colour name, or the string "null" produced for a missing value,
                    // falls back to NOTSET.
                    colour = Colour.valueOf(String.valueOf(item.get(23)));
                }
                catch (Exception e) {
                    colour = Colour.NOTSET;
                }

                // These two values are kept raw until checkNumbers has validated them and are only
                // quoted for SQL afterwards.
                String number1 = getString(item.get(24));
                String number2 = getString(item.get(25));

                final String isQuantityControlActive = makeSqlString(("Y".equalsIgnoreCase(String.valueOf(item.get(26))) ? "Y" : "N"));
                // Quantities must arrive as Long; any other numeric type fails the row with a
                // ClassCastException. Null becomes 0.
                Long currentQuantity = (Long) item.get(27);
                currentQuantity = (currentQuantity != null ? currentQuantity.longValue() : 0L);
                Long notificationQuantity = (Long) item.get(28);
                notificationQuantity = (notificationQuantity != null ? notificationQuantity.longValue() : 0L);
                final String useStandardQuantity = makeSqlString(("Y".equalsIgnoreCase(String.valueOf(item.get(29))) ? "Y" : "N"));
                Long standardQuantity = (Long) item.get(30);
                standardQuantity = (standardQuantity != null ? standardQuantity.longValue() : 0L);

                // Mec code, detail category and finance type are mandatory lookups; a number
                // without a matching row rejects the article before anything is written.
                final Integer mecNumber = getInt(item.get(31));
                idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM MecCodes WHERE number = " + mecNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
                final Integer mecId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);
                if (mecId == null) {
                    response.add("Article \"" + name + "\" (" + number + ") failed: Invalid MecCode number.");
                    continue;
                }

                final Integer dcatNumber = getInt(item.get(32));
                idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM DetailCategories WHERE number = " + dcatNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
                final Integer dcatId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);
                if (dcatId == null) {
                    response.add("Article \"" + name + "\" (" + number + ") failed: Invalid DetailCategory number.");
                    continue;
                }

                final Integer fintypeNumber = getInt(item.get(33));
                idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM FinanceTypes WHERE number = " + fintypeNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
                final Integer fintypeId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);
                if (fintypeId == null) {
                    response.add("Article \"" + name + "\" (" + number + ") failed: Invalid FinanceType number.");
                    continue;
                }

                // Sort order and price level are optional: an unknown number is stored as a SQL
                // null instead of rejecting the row.
                final Integer sortorderNumber = getInt(item.get(34));
                idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM SortOrders WHERE number = " + sortorderNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
                final Integer sortorderId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

                final Integer pricelevelNumber = getInt(item.get(35));
                idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM PriceLevels WHERE number = " + pricelevelNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
                final Integer pricelevelId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

                try {
                    // Validated before any write, so a failing check leaves both the article and
                    // its prices untouched.
                    SalesArticleDao.getInstance().checkNumbers(appctx, number, number1, number2, isInsert, true);
                }
                catch (AmadeusConfigurationException e) {
                    response.add("Article \"" + name + "\" (" + number + ") failed: " + e.getMessage() + ".");
                    continue;
                }

                number1 = makeSqlString(number1);
                number2 = makeSqlString(number2);

                if (isInsert) {
                    appctx.getPersistencySession().executeJdbcCommand("INSERT INTO SalesArticles (organization_id, number, number1, number2, name, is_active, description, image, type, name1, name2, name3, name4, name5, description1, description2, description3, description4, description5, name_display, instructions, minusprice, locked, quantity_control_active, current_quantity, notification_quantity, standard_quantity_active, standard_quantity, meccode_id, detailcategory_id, financetype_id, sortorder_id, pricelevel_id, allowed_split_always, allowed_negative_tender, colour) VALUES (" + appctx.getOrganizationId() + ", " + number + ", " + number1 + ", " + number2 + ", " + name + ", " + isActive + ", " + description + ", " + image + ", '" + type.name() + "', " + name1 + ", " + name2 + ", " + name3 + ", " + name4 + ", " + name5 + ", " + description1 + ", " + description2 + ", " + description3 + ", " + description4 + ", " + description5 + ", " + displayname + ", " + instructions + ", " + isMinusPrice + ", " + isLocked + ", " + isQuantityControlActive + ", " + currentQuantity + ", " + notificationQuantity + ", " + useStandardQuantity + ", " + standardQuantity + ", " + mecId + ", " + dcatId + ", " + fintypeId + ", " + sortorderId + ", " + pricelevelId + ", " + issplit + ", " + isnegativeTender + ", '" + colour.toString() + "');");
                    // The new id is read back by number because the insert command returns no
                    // generated key; it relies on number being unique within the organization.
                    id = (Integer) appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM SalesArticles WHERE number = " + number + " AND organization_id = " + appctx.getOrganizationId() + ";").get(0).get(0);
                }
                else {

                    // Every column is overwritten from the row and the version counter is raised
                    // by one.
                    String sql = "UPDATE SalesArticles SET version = version + 1, number = " + number + ", number1 = " + number1 + ", number2 = " + number2 + ", name = " + name + ", is_active = " + isActive + ", description = " + description + ", image = " + image + ", type = '" + type.name() + "', name1 = " + name1 + ", name2 = " + name2 + ", name3 = " + name3 + ", name4 = " + name4 + ", name5 = " + name5 + ", description1 = " + description1 + ", description2 = " + description2 + ", description3 = " + description3 + ", description4 = " + description4 + ", description5 = " + description5 + ", name_display = " + displayname + ", instructions = " + instructions + ", minusprice = " + isMinusPrice + ", locked = " + isLocked + ", quantity_control_active = " + isQuantityControlActive + ", current_quantity = " + currentQuantity + ", notification_quantity = " + notificationQuantity + ", standard_quantity_active = " + useStandardQuantity + ", standard_quantity = " + standardQuantity + ", meccode_id = " + mecId + ", detailcategory_id = " + dcatId + ", financetype_id = " + fintypeId + ", sortorder_id = " + sortorderId + ", pricelevel_id = " + pricelevelId + ", allowed_split_always = " + issplit + ", \tallowed_negative_tender = " + isnegativeTender + " , colour = '" + colour.toString() + "' WHERE id = " + id + " AND organization_id = " + appctx.getOrganizationId() + ";";
                    appctx.getPersistencySession().executeJdbcCommand(sql);
                }

                // Mec-Zuordnungen bearbeiten

                final List<Integer> lookupMecs = (List<Integer>) item.get(36);
                // Lookup mec codes are only replaced when a non-empty list is given; null or empty
                // keeps the existing links.
                if (lookupMecs != null && !lookupMecs.isEmpty()) {

                    // Existing links are deleted before the new list is resolved, so an invalid
                    // number further down leaves the article with only the links added before it.
                    appctx.getPersistencySession().executeJdbcCommand("DELETE FROM MecCodes_SalesArticles WHERE salesarticles_id = " + id + " AND organization2_id = " + appctx.getOrganizationId());

                    final StringBuilder sb = new StringBuilder();
                    sb.append("INSERT INTO MecCodes_SalesArticles (meccodes_id, organization1_id, salesarticles_id, organization2_id) VALUES ");

                    for (final Integer nbr : lookupMecs) {
                        idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM MecCodes WHERE number = " + nbr + " AND organization_id = " + appctx.getOrganizationId() + ";");
                        final Integer lookupId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);
                        if (lookupId == null) {
                            response.add("Article \"" + name + "\" (" + number + ") failed: Invalid Lookup MecCode number " + nbr + ".");
                            // Stops at the first unknown number; the entries collected so far are
                            // still inserted below.
                            break;
                        }
                        sb.append("(" + lookupId + ", " + appctx.getOrganizationId() + ", " + id + ", " + appctx.getOrganizationId() + "), ");
                    }

                    // The builder ends with ", " only when at least one value tuple was added; the
                    // last two characters are cut to make a valid VALUES list, e.g. "... (5, 1, 9,
                    // 1), " becomes "... (5, 1, 9, 1);".
                    if (sb.toString().endsWith(", ")) {
                        appctx.getPersistencySession().executeJdbcCommand(sb.toString().substring(0, sb.toString().length() - 2) + ";");
                    }
                }

                // Preise bearbeiten

                final List<List<Object>> prices = (List<List<Object>>) item.get(37);

                // Prices are handled one by one, and a failure in one price is reported without
                // undoing the article or the other prices.
                if (prices != null && !prices.isEmpty()) {

                    for (final List<Object> price : prices) {

                        // Each price row has its own try block, so one bad price does not abort
                        // the remaining prices of the same article.
                        try {

                            Integer siteNumber = getInt(price.get(0));
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Sites WHERE number = " + siteNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            final Integer siteId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);
                            if (siteId == null) {
                                response.add("Article \"" + name + "\" (" + number + ") failed: Price has invalid site number " + siteNumber + ".");
                                continue;
                            }

                            final Integer menucardNumber = getInt(price.get(1));
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM MenuCards WHERE number = " + menucardNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            final Integer menucardId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

                            if (menucardId == null) {
                                response.add("Article \"" + name + "\" (" + number + ") failed: Price has invalid menucard number " + menucardNumber + ".");
                                continue;
                            }

                            // A price is keyed by article, site and menu card; a missing
                            // combination becomes an insert.
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM SalesArticlePrices WHERE article_id = " + id + " AND site_id = " + siteId + " AND menucard_id = " + menucardId + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            Integer priceId = null;
                            final boolean isPriceNew = idList.isEmpty();
                            if (!isPriceNew) {
                                priceId = (Integer) idList.get(0).get(0);
                            }

                            final String isPriceActive = makeSqlString(("Y".equalsIgnoreCase(String.valueOf(price.get(2))) ? "Y" : "N"));

                            // A price marked for deletion is skipped without touching the stored
                            // price, its DD mode or its links.
                            final boolean isDelete = "Y".equalsIgnoreCase(String.valueOf(price.get(3)));
                            if (isDelete) {
                                continue;
                            }

                            // Price strings are converted by makeSqlLong, which receives the
                            // context.
                            final String price1 = makeSqlLong(appctx, (String) price.get(4));
                            final String price2 = makeSqlLong(appctx, (String) price.get(5));
                            final String price3 = makeSqlLong(appctx, (String) price.get(6));
                            final String price4 = makeSqlLong(appctx, (String) price.get(7));
                            final String price5 = makeSqlLong(appctx, (String) price.get(8));
                            final String price6 = makeSqlLong(appctx, (String) price.get(9));
                            final String price7 = makeSqlLong(appctx, (String) price.get(10));
                            final String price8 = makeSqlLong(appctx, (String) price.get(11));
                            final String price9 = makeSqlLong(appctx, (String) price.get(12));
                            final String price10 = makeSqlLong(appctx, (String) price.get(13));
                            final String price11 = makeSqlLong(appctx, (String) price.get(14));
                            final String price12 = makeSqlLong(appctx, (String) price.get(15));
                            final String price13 = makeSqlLong(appctx, (String) price.get(16));
                            final String price14 = makeSqlLong(appctx, (String) price.get(17));
                            final String price15 = makeSqlLong(appctx, (String) price.get(18));
                            final String price16 = makeSqlLong(appctx, (String) price.get(19));
                            final String price17 = makeSqlLong(appctx, (String) price.get(20));
                            final String price18 = makeSqlLong(appctx, (String) price.get(21));
                            final String price19 = makeSqlLong(appctx, (String) price.get(22));
                            final String price20 = makeSqlLong(appctx, (String) price.get(23));
                            final String priceperunit = makeSqlLong(appctx, (String) price.get(24));
                            final String fixedprice = makeSqlLong(appctx, (String) price.get(25));

                            final String ddmapping1 = makeSqlString((String) price.get(26));
                            final String ddmapping2 = makeSqlString((String) price.get(27));
                            final String ddmapping3 = makeSqlString((String) price.get(28));
                            final String ddmapping4 = makeSqlString((String) price.get(29));
                            final String ddmapping5 = makeSqlString((String) price.get(30));
                            final String ddmapping6 = makeSqlString((String) price.get(31));
                            final String ddmapping7 = makeSqlString((String) price.get(32));
                            final String ddmapping8 = makeSqlString((String) price.get(33));
                            final String ddmapping9 = makeSqlString((String) price.get(34));
                            final String ddmapping10 = makeSqlString((String) price.get(35));
                            final String ddmapping11 = makeSqlString((String) price.get(36));
                            final String ddmapping12 = makeSqlString((String) price.get(37));
                            final String ddmapping13 = makeSqlString((String) price.get(38));
                            final String ddmapping14 = makeSqlString((String) price.get(39));
                            final String ddmapping15 = makeSqlString((String) price.get(40));
                            final String ddmapping16 = makeSqlString((String) price.get(41));
                            final String ddmapping17 = makeSqlString((String) price.get(42));
                            final String ddmapping18 = makeSqlString((String) price.get(43));
                            final String ddmapping19 = makeSqlString((String) price.get(44));
                            final String ddmapping20 = makeSqlString((String) price.get(45));

                            final boolean isOpenPrice = "Y".equalsIgnoreCase(String.valueOf(price.get(46)));
                            final boolean provisionfree = "Y".equalsIgnoreCase(String.valueOf(price.get(47)));
                            final boolean isWeightingArticle = "Y".equalsIgnoreCase(String.valueOf(price.get(48)));
                            final boolean isWithFax = "Y".equalsIgnoreCase(String.valueOf(price.get(49)));
                            final boolean isShowTender = "Y".equalsIgnoreCase(String.valueOf(price.get(50)));
                            final boolean isCancellationReason = "Y".equalsIgnoreCase(String.valueOf(price.get(51)));
                            final boolean isPrintOnHold = "Y".equalsIgnoreCase(String.valueOf(price.get(52)));

                            String preparationTime = (String) price.get(53);
                            // Blank, null or the literal "null" mean 0 for these three times, and
                            // the value must then be a plain decimal number.
                            if (StringUtils.trimToNull(preparationTime) == null || "null".equalsIgnoreCase(preparationTime)) {
                                preparationTime = "0";
                            }
                            preparationTime = toSqlNumber(preparationTime);

                            String bonDelay = (String) price.get(54);
                            if (StringUtils.trimToNull(bonDelay) == null || "null".equalsIgnoreCase(bonDelay)) {
                                bonDelay = "0";
                            }
                            bonDelay = toSqlNumber(bonDelay);

                            String controllingTime = (String) price.get(55);
                            if (StringUtils.trimToNull(controllingTime) == null || "null".equalsIgnoreCase(controllingTime)) {
                                controllingTime = "0";
                            }
                            controllingTime = toSqlNumber(controllingTime);

                            final boolean rabattable = "Y".equalsIgnoreCase(String.valueOf(price.get(56)));

                            final String ddMode = makeSqlString((String) price.get(57));
                            // The terminal number goes through toSqlNumber, so a non-numeric value
                            // throws and fails this price.
                            final String ddTerminal = toSqlNumber((String) price.get(58));
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Terminals WHERE number = " + ddTerminal + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            // An unknown terminal is stored as 0 rather than null, unlike the
                            // tapster and the other lookups, which fall back to null.
                            final Integer ddTerminalId = idList.isEmpty() ? 0 : (Integer) idList.get(0).get(0);

                            final String ddTapster = toSqlNumber((String) price.get(59));
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Waiters WHERE number = " + ddTapster + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            final Integer ddTapsterId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

                            final Integer vat1Number = getInt(price.get(60));
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Vats WHERE number = " + vat1Number + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            final Integer vat1Id = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

                            final Integer vat2Number = getInt(price.get(61));
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Vats WHERE number = " + vat2Number + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            final Integer vat2Id = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

                            final Integer stockArticleNumber = getInt(price.get(62));
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM StockArticles WHERE number = " + stockArticleNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            final Integer stockArticleId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

                            final Integer bon1Number = getInt(price.get(63));
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Documents WHERE number = " + bon1Number + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            final Integer bon1Id = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

                            final Integer vbon1Number = getInt(price.get(64));
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM VirtualDocuments WHERE number = " + vbon1Number + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            final Integer vbon1Id = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

                            final Integer bon2Number = getInt(price.get(65));
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Documents WHERE number = " + bon2Number + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            final Integer bon2Id = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

                            final Integer vbon2Number = getInt(price.get(66));
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM VirtualDocuments WHERE number = " + vbon2Number + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            final Integer vbon2Id = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

                            final Integer bon3Number = getInt(price.get(67));
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Documents WHERE number = " + bon3Number + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            final Integer bon3Id = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

                            final Integer vbon3Number = getInt(price.get(68));
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM VirtualDocuments WHERE number = " + vbon3Number + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            final Integer vbon3Id = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

                            final Integer bon4Number = getInt(price.get(69));
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Documents WHERE number = " + bon4Number + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            final Integer bon4Id = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

                            final Integer vbon4Number = getInt(price.get(70));
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM VirtualDocuments WHERE number = " + vbon4Number + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            final Integer vbon4Id = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

                            final Integer bon5Number = getInt(price.get(71));
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Documents WHERE number = " + bon5Number + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            final Integer bon5Id = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

                            final Integer vbon5Number = getInt(price.get(72));
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM VirtualDocuments WHERE number = " + vbon5Number + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            final Integer vbon5Id = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

                            // The course document is looked up in Documents and the virtual course
                            // in VirtualDocuments, the same tables as the bon slots.
                            final Integer courseNumber = getInt(price.get(73));
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Documents WHERE number = " + courseNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            final Integer courseId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

                            final Integer vcourseNumber = getInt(price.get(74));
                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM VirtualDocuments WHERE number = " + vcourseNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            final Integer vcourseId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);

                            if (isPriceNew) {
                                appctx.getPersistencySession().executeJdbcCommand("INSERT INTO SalesArticlePrices (organization_id, article_id, site_id, menucard_id, is_active, price1, price2, price3, price4, price5, price6, price7, price8, price9, price10, price11, price12, price13, price14, price15, price16, price17, price18, price19, price20, price_per_unit, price_fixed, pricemap1, pricemap2, pricemap3, pricemap4, pricemap5, pricemap6, pricemap7, pricemap8, pricemap9, pricemap10, pricemap11, pricemap12, pricemap13, pricemap14, pricemap15, pricemap16, pricemap17, pricemap18, pricemap19, pricemap20, open_price, weighting_article, with_fax, show_tenders, cancellationreason, manual_printing, preparation_time, bon_delay, controlling_time, vat1_id, vat2_id, stockarticle_id, bon1_id, vbon1_id, bon2_id, vbon2_id, bon3_id, vbon3_id, bon4_id, vbon4_id, bon5_id, vbon5_id, course_bon_id, vcourse_bon_id, provision_free, rabatt_able ) VALUES (" + appctx.getOrganizationId() + ", " + id + ", " + siteId + ", " + menucardId + ", " + isPriceActive + ", " + price1 + ", " + price2 + ", " + price3 + ", " + price4 + ", " + price5 + ", " + price6 + ", " + price7 + ", " + price8 + ", " + price9 + ", " + price10 + ", " + price11 + ", " + price12 + ", " + price13 + ", " + price14 + ", " + price15 + ", " + price16 + ", " + price17 + ", " + price18 + ", " + price19 + ", " + price20 + ", " + priceperunit + ", " + fixedprice + ", " + ddmapping1 + ", " + ddmapping2 + ", " + ddmapping3 + ", " + ddmapping4 + ", " + ddmapping5 + ", " + ddmapping6 + ", " + ddmapping7 + ", " + ddmapping8 + ", " + ddmapping9 + ", " + ddmapping10 + ", " + ddmapping11 + ", " + ddmapping12 + ", " + ddmapping13 + ", " + ddmapping14 + ", " + ddmapping15 + ", " + ddmapping16 + ", " + ddmapping17 + ", " + ddmapping18 + ", " + ddmapping19 + ", " + ddmapping20 + ", " + makeSqlString(isOpenPrice ? "Y" : "N") + ", " + makeSqlString(isWeightingArticle ? "Y" : "N") + ", " + makeSqlString(isWithFax ? "Y" : "N") + ", " + makeSqlString(isShowTender ? "Y" : "N") + ", " + makeSqlString(isCancellationReason ? "Y" : "N") + ", " + makeSqlString(isPrintOnHold ? "Y" : "N") + ", " + preparationTime + ", " + bonDelay + ", " + controllingTime + ", " + vat1Id + ", " + vat2Id + ", " + stockArticleId + ", " + bon1Id + ", " + vbon1Id + ", " + bon2Id + ", " + vbon2Id + ", " + bon3Id + ", " + vbon3Id + ", " + bon4Id + ", " + vbon4Id + ", " + bon5Id + ", " + vbon5Id + ", " + courseId + ", " + vcourseId + "," + (provisionfree ? "'Y', " : "'N', ") + (rabattable ? "'Y'" : "'N'") + ");");
                                // The new price id is read back by article, site and menu card;
                                // every link table below is keyed by it.
                                priceId = (Integer) appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM SalesArticlePrices WHERE article_id = " + id + " AND site_id = " + siteId + " AND menucard_id = " + menucardId + " AND organization_id = " + appctx.getOrganizationId() + ";").get(0).get(0);
                            }
                            else {
                                // The update sets site and menu card to the same values used to
                                // find the row, so the price keeps its key.
                                appctx.getPersistencySession().executeJdbcCommand("UPDATE SalesArticlePrices SET version = version + 1, is_active = " + isPriceActive + ", site_id = " + siteId + ", menucard_id = " + menucardId + ", price1 = " + price1 + ", price2 = " + price2 + ", price3 = " + price3 + ", price4 = " + price4 + ", price5 = " + price5 + ", price6 = " + price6 + ", price7 = " + price7 + ", price8 = " + price8 + ", price9 = " + price9 + ", price10 = " + price10 + ", price11 = " + price11 + ", price12 = " + price12 + ", price13 = " + price13 + ", price14 = " + price14 + ", price15 = " + price15 + ", price16 = " + price16 + ", price17 = " + price17 + ", price18 = " + price18 + ", price19 = " + price19 + ", price20 = " + price20 + ", price_per_unit = " + priceperunit + ", price_fixed = " + fixedprice + ", pricemap1 = " + ddmapping1 + ", pricemap2 = " + ddmapping2 + ", pricemap3 = " + ddmapping3 + ", pricemap4 = " + ddmapping4 + ", pricemap5 = " + ddmapping5 + ", pricemap6 = " + ddmapping6 + ", pricemap7 = " + ddmapping7 + ", pricemap8 = " + ddmapping8 + ", pricemap9 = " + ddmapping9 + ", pricemap10 = " + ddmapping10 + ", pricemap11 = " + ddmapping11 + ", pricemap12 = " + ddmapping12 + ", pricemap13 = " + ddmapping13 + ", pricemap14 = " + ddmapping14 + ", pricemap15 = " + ddmapping15 + ", pricemap16 = " + ddmapping16 + ", pricemap17 = " + ddmapping17 + ", pricemap18 = " + ddmapping18 + ", pricemap19 = " + ddmapping19 + ", pricemap20 = " + ddmapping20 + ", open_price = " + makeSqlString(isOpenPrice ? "Y" : "N") + ", weighting_article = " + makeSqlString(isWeightingArticle ? "Y" : "N") + ", with_fax = " + makeSqlString(isWithFax ? "Y" : "N") + ", show_tenders = " + makeSqlString(isShowTender ? "Y" : "N") + ", cancellationreason = " + makeSqlString(isCancellationReason ? "Y" : "N") + ", manual_printing = " + makeSqlString(isPrintOnHold ? "Y" : "N") + ", preparation_time = " + preparationTime + ", bon_delay = " + bonDelay + ", controlling_time = " + controllingTime + ", vat1_id = " + vat1Id + ", vat2_id = " + vat2Id + ", stockarticle_id = " + stockArticleId + ", bon1_id = " + bon1Id + ", vbon1_id = " + vbon1Id + ", bon2_id = " + bon2Id + ", vbon2_id = " + vbon2Id + ", bon3_id = " + bon3Id + ", vbon3_id = " + vbon3Id + ", bon4_id = " + bon4Id + ", vbon4_id = " + vbon4Id + ", bon5_id = " + bon5Id + ", vbon5_id = " + vbon5Id + ", \tvcourse_bon_id = " + vcourseId + ", \tcourse_bon_id = " + courseId + ", provision_free = " + (provisionfree ? "'Y'" : "'N'") + ", \trabatt_able = " + (rabattable ? "'Y'" : "'N'") + " WHERE id = " + priceId + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            }

                            //Anlegen der Einträge auf SalesArticleDDModes

                            idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM SalesArticleDDModes WHERE salesarticle_id = " + id + " AND site_id = " + siteId + " AND menucard_id = " + menucardId + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            if (idList.isEmpty()) {
                                appctx.getPersistencySession().executeJdbcCommand("INSERT INTO SalesArticleDDModes (organization_id, is_active, salesarticle_id, site_id, menucard_id, ddmode, dd_id, waiter_id) VALUES (" + appctx.getOrganizationId() + ", " + isPriceActive + ", " + id + ", " + siteId + ", " + menucardId + ", " + ddMode + ", " + ddTerminalId + ", " + ddTapsterId + ");");
                            }
                            else {
                                appctx.getPersistencySession().executeJdbcCommand("UPDATE SalesArticleDDModes SET version = version + 1, is_active = " + isPriceActive + ", ddmode = " + ddMode + ", dd_id = " + ddTerminalId + ", waiter_id = " + ddTapsterId + " WHERE id = " + idList.get(0).get(0) + " AND organization_id = " + appctx.getOrganizationId() + ";");
                            }

                            // Tag-Zuordnungen an Preise
                            final List<String> tags = (List<String>) price.get(75);

                            // Tag links are always deleted, so a null or empty tag list removes
                            // every tag from this price, unlike the article's mec links.
                            appctx.getPersistencySession().executeJdbcCommand("DELETE FROM Tags_SalesArticlePrices WHERE salesarticleprices_id = " + priceId + " AND organization2_id = " + appctx.getOrganizationId());

                            if (tags != null && !tags.isEmpty()) {

                                final StringBuilder sb = new StringBuilder();
                                sb.append("INSERT INTO Tags_SalesArticlePrices (tag_id, organization1_id, salesarticleprices_id, organization2_id) VALUES ");

                                for (final String nbr : tags) {
                                    // Tag, tender, exclusion, tender mec and chain numbers arrive
                                    // as strings and are checked by toSqlNumber; a non-numeric
                                    // entry throws and fails the whole price.
                                    idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Tags WHERE number = " + toSqlNumber(nbr) + " AND organization_id = " + appctx.getOrganizationId() + ";");
                                    final Integer lookupId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);
                                    if (lookupId == null) {
                                        response.add("Article \"" + name + "\" (" + number + ") price failed: Invalid Tag number " + nbr + ".");
                                        break;
                                    }
                                    sb.append("(" + lookupId + ", " + appctx.getOrganizationId() + ", " + priceId + ", " + appctx.getOrganizationId() + "), ");
                                }

                                if (sb.toString().endsWith(", ")) {
                                    appctx.getPersistencySession().executeJdbcCommand(sb.toString().substring(0, sb.toString().length() - 2) + ";");
                                }
                            }


                            // Tenders, tender exclusions, tender mecs and chains follow the tag
                            // pattern: links are always cleared, rebuilt from the list, and stop
                            // at the first unknown number.
                            final List<String> tenders = (List<String>) price.get(76);

                            appctx.getPersistencySession().executeJdbcCommand("DELETE FROM TenderAssociation WHERE article_price_id = " + priceId + " AND organization1_id = " + appctx.getOrganizationId());

                            if (tenders != null && !tenders.isEmpty()) {

                                final StringBuilder sb = new StringBuilder();
                                sb.append("INSERT INTO TenderAssociation (article_price_id, organization1_id, tender_article_id, organization2_id) VALUES ");

                                for (final String nbr : tenders) {
                                    // Tender, exclusion and chain entries are article numbers and
                                    // resolve to SalesArticles ids of the same organization.
                                    idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM SalesArticles WHERE number = " + toSqlNumber(nbr) + " AND organization_id = " + appctx.getOrganizationId() + ";");
                                    final Integer lookupId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);
                                    if (lookupId == null) {
                                        response.add("Article \"" + name + "\" (" + number + ") price failed: Invalid Tender number " + nbr + ".");
                                        break;
                                    }
                                    sb.append("(" + priceId + ", " + appctx.getOrganizationId() + ", " + lookupId + ", " + appctx.getOrganizationId() + "), ");
                                }

                                if (sb.toString().endsWith(", ")) {
                                    appctx.getPersistencySession().executeJdbcCommand(sb.toString().substring(0, sb.toString().length() - 2) + ";");
                                }
                            }


                            final List<String> tenderexclusions = (List<String>) price.get(79);

                            appctx.getPersistencySession().executeJdbcCommand("DELETE FROM TenderExclusiveAssociation WHERE article_price_id = " + priceId + " AND organization1_id = " + appctx.getOrganizationId());

                            if (tenderexclusions != null && !tenderexclusions.isEmpty()) {

                                final StringBuilder sb = new StringBuilder();
                                sb.append("INSERT INTO TenderExclusiveAssociation (article_price_id, organization1_id, tender_article_id, organization2_id) VALUES ");

                                for (final String nbr : tenderexclusions) {
                                    idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM SalesArticles WHERE number = " + toSqlNumber(nbr) + " AND organization_id = " + appctx.getOrganizationId() + ";");
                                    final Integer lookupId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);
                                    if (lookupId == null) {
                                        response.add("Article \"" + name + "\" (" + number + ") price failed: Invalid Tender Exclusion number " + nbr + ".");
                                        break;
                                    }
                                    sb.append("(" + priceId + ", " + appctx.getOrganizationId() + ", " + lookupId + ", " + appctx.getOrganizationId() + "), ");
                                }

                                if (sb.toString().endsWith(", ")) {
                                    appctx.getPersistencySession().executeJdbcCommand(sb.toString().substring(0, sb.toString().length() - 2) + ";");
                                }
                            }



                            // The tender mec list is read from column 78 and the chain list from
                            // column 77; the column order differs from the order of processing.
                            final List<String> tendermecs = (List<String>) price.get(78);

                            appctx.getPersistencySession().executeJdbcCommand("DELETE FROM TenderMecAssociation WHERE salesarticleprices_id = " + priceId + " AND organization1_id = " + appctx.getOrganizationId());

                            if (tendermecs != null && !tendermecs.isEmpty()) {

                                final StringBuilder sb = new StringBuilder();
                                sb.append("INSERT INTO TenderMecAssociation (salesarticleprices_id, organization1_id, meccode_id, organization2_id) VALUES ");

                                for (final String nbr : tendermecs) {
                                    idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM MecCodes WHERE number = " + toSqlNumber(nbr) + " AND organization_id = " + appctx.getOrganizationId() + ";");
                                    final Integer lookupId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);
                                    if (lookupId == null) {
                                        response.add("Article \"" + name + "\" (" + number + ") price failed: Invalid Tender Mec number " + nbr + ".");
                                        break;
                                    }
                                    sb.append("(" + priceId + ", " + appctx.getOrganizationId() + ", " + lookupId + ", " + appctx.getOrganizationId() + "), ");
                                }

                                if (sb.toString().endsWith(", ")) {
                                    appctx.getPersistencySession().executeJdbcCommand(sb.toString().substring(0, sb.toString().length() - 2) + ";");
                                }
                            }


                            final List<String> chains = (List<String>) price.get(77);

                            appctx.getPersistencySession().executeJdbcCommand("DELETE FROM ChainAssociation WHERE article_price_id = " + priceId + " AND organization1_id = " + appctx.getOrganizationId());

                            if (chains != null && !chains.isEmpty()) {

                                final StringBuilder sb = new StringBuilder();
                                sb.append("INSERT INTO ChainAssociation (article_price_id, organization1_id, chain_article_id, organization2_id) VALUES ");

                                for (final String nbr : chains) {
                                    idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM SalesArticles WHERE number = " + toSqlNumber(nbr) + " AND organization_id = " + appctx.getOrganizationId() + ";");
                                    final Integer lookupId = idList.isEmpty() ? null : (Integer) idList.get(0).get(0);
                                    if (lookupId == null) {
                                        response.add("Article \"" + name + "\" (" + number + ") price failed: Invalid Chain number " + nbr + ".");
                                        break;
                                    }
                                    sb.append("(" + priceId + ", " + appctx.getOrganizationId() + ", " + lookupId + ", " + appctx.getOrganizationId() + "), ");
                                }

                                if (sb.toString().endsWith(", ")) {
                                    appctx.getPersistencySession().executeJdbcCommand(sb.toString().substring(0, sb.toString().length() - 2) + ";");
                                }
                            }
                        }
                        catch (Exception exc) {
                            exc.printStackTrace();
                            // Reports the cause's message when there is one, since that usually
                            // carries the underlying database error.
                            response.add("Article \"" + name + "\" (" + number + ") price failed: " + (exc.getCause() == null ? exc.getMessage() : exc.getCause().getMessage()));
                        }
                    }
                }
            }
            catch (Exception exc) {
                exc.printStackTrace();
                // Built from the raw row because the parsed values may not exist yet; the number
                // is shown as its integer part, e.g. "12,0" becomes "12.0" and then "12".
                response.add("Article \"" + String.valueOf(item.get(2)) + "\" (" + StringUtils.substringBefore(String.valueOf(item.get(0)).replace(',', '.'), ".") + ") failed: " + (exc.getCause() == null ? exc.getMessage() : exc.getCause().getMessage()));
            }
        }

        return response;
    }

    /**
     * Returns a numeric literal for SQL: null or "null" give the SQL keyword null, otherwise the
     * trimmed value, e.g. " 42 " gives "42".
     */
    private static String toSqlNumber(final String value) {
        if (value == null || "null".equalsIgnoreCase(value.trim())) {
            return "null";
        }
        final String trimmed = value.trim();
        // Only an optional sign, digits and an optional fraction are accepted, e.g. "-3.5" passes
        // and "1e3" or "12," throw; this keeps the value from altering the SQL it is joined into.
        if (!trimmed.matches("[+-]?\\d+(\\.\\d+)?")) {
            throw new IllegalArgumentException("Invalid number: " + value);
        }
        return trimmed;
    }

}

/*
 * Applies the database changes for update step 01.04.00: one change that needs no organization,
 * then a per-organization series of steps. Most steps first check the current state (a column,
 * column type, nullability, index, primary key or row) and only then run DDL or SQL through the
 * inherited executeSql. Row checks open a Statement and ResultSet and close both in finally
 * blocks. SQLExceptions from those checks are swallowed or printed, so doUpdate carries on with
 * the next step. The last step hands control to SectionDeltaRoutineUpdate, which also supplies
 * field text for some section rows.
 */
package amadeus.update.routines;

import amadeus.common.Organization;
import amadeus.update.AbstractDeltaRoutine;
import amadeus.update.DeltaRoutine;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DeltaRoutine010400 extends AbstractDeltaRoutine implements DeltaRoutine {

    /**
     * Eagerly built single instance; with the private constructor below, getInstance is the only
     * way to obtain this routine.
     */
    private static DeltaRoutine instance = new DeltaRoutine010400();

    private DeltaRoutine010400() {
    }

    public static DeltaRoutine getInstance() {
        return instance;
    }

    @Override
    public String getVersion() {
        // Version label in dotted two-digit form, matching the 010400 suffix of the class name.
        return "01.04.00";
    }

    @Override
    protected void doUpdateAmadeus(Connection connection) {
        // The only step that takes no organization, because its query and update on
        // PeripheralEquipmentTypes filter by id alone.
        sg20160322(connection);
    }

    private void max20160915(Organization organization, Connection connection) {
        Statement statement = null;
        try {
            statement = connection.createStatement();

            ResultSet result = null;
            try {
                // Looks for an existing 'round' parameter of this organization; the organization
                // id is concatenated straight into the SQL text.
                result = statement.executeQuery("SELECT id FROM amadeus.MasterDataParameters WHERE name='round' AND organization_id=" + organization.getId() + ";");
                // first() returns false when the query found no row, and only then is the
                // parameter created, so a repeated run adds no second row.
                if (!result.first()) {
                    // Inserts with the fixed id 76 and number 12 rather than a generated key, and
                    // stores the default as the text 'false'.
                    String sql = "INSERT INTO amadeus.MasterDataParameters (id, version, organization_id, is_active, number, name, description, image, value) VALUES(76, 0," + organization.getId() + " , 'Y', 12, 'round', NULL, NULL, 'false');";
                    executeSql(connection, sql);
                }
            } finally {
                // The ResultSet is closed in its own inner finally, before the outer finally
                // closes the Statement, even if the insert throws.
                if (result != null) {
                    result.close();
                }
            }
        } catch (SQLException e) {
            // nothing to do
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException ex) {
                    // nothing to do
                }
            }
        }
    }


    private void max20160915_2(Organization organization, Connection connection) {
        Statement statement = null;
        try {
            statement = connection.createStatement();

            ResultSet result = null;
            try {
                // Same check-then-insert pattern as the 'round' step, for the 'factor' parameter.
                result = statement.executeQuery("SELECT id FROM amadeus.MasterDataParameters WHERE name='factor' AND organization_id=" + organization.getId() + ";");
                if (!result.first()) {
                    // Fixed id 75 and number 11; the value is the text '0.00', not a number
                    // column.
                    String sql = "INSERT INTO amadeus.MasterDataParameters (id, version, organization_id, is_active, number, name, description, image, value) VALUES(75, 0," + organization.getId() + " , 'Y', 11, 'factor', NULL, NULL, '0.00');";
                    executeSql(connection, sql);
                }
            } finally {
                if (result != null) {
                    result.close();
                }
            }
        } catch (SQLException e) {
            // nothing to do
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException ex) {
                    // nothing to do
                }
            }
        }
    }

    private void max20160915_3(Organization organization, Connection connection) {
        Statement statement = null;
        try {
            statement = connection.createStatement();

            ResultSet result = null;
            try {
                // Same pattern again, for the 'currency2' parameter.
                result = statement.executeQuery("SELECT id FROM amadeus.MasterDataParameters WHERE name='currency2' AND organization_id=" + organization.getId() + ";");
                if (!result.first()) {
                    // Fixed id 74 and number 10; the three steps together fill ids 74 to 76 and
                    // numbers 10 to 12.
                    String sql = "INSERT INTO amadeus.MasterDataParameters (id, version, organization_id, is_active, number, name, description, image, value) VALUES(74, 0," + organization.getId() + " , 'Y', 10 , 'currency2', NULL, NULL, 'Keine Zuordnung');";
                    executeSql(connection, sql);
                }
            } finally {
                if (result != null) {
                    result.close();
                }
            }
        } catch (SQLException e) {
            // nothing to do
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException ex) {
                    // nothing to do
                }
            }
        }
    }

    private void max20160419(Organization organization, Connection connection) {
        Statement statement = null;
        try {
            statement = connection.createStatement();
            ResultSet result = null;
            try {
                // Treats section 3 as current only if its fields text already holds the
                // count.mainarticle header entry.
                result = statement.executeQuery("SELECT id, fields FROM Sections WHERE id = 3 AND organization_id = " + organization.getId() + " AND fields LIKE '%header.document,count.mainarticle,STRING%';");
                if (!result.first()) {
                    // Replaces the whole fields column of section 3 with the text from
                    // bonHeaderFooterMetaData, so any other entries stored there are overwritten,
                    // not merged.
                    executeSql(connection, "UPDATE Sections SET fields = '" + SectionDeltaRoutineUpdate.getInstance().bonHeaderFooterMetaData() + "' WHERE organization_id = " + organization.getId() + " AND id = 3;");
                }
            } finally {
                if (result != null) {
                    result.close();
                }
            }
        } catch (SQLException e) {
            // Unlike most row checks here, a failure is printed rather than silently dropped; the
            // next step still runs either way.
            e.printStackTrace();
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    // nothing to do
                }
            }
        }
    }

    @Override
    protected void doUpdate(Organization organization, Connection connection) {
        // Steps run in this fixed order, which is not sorted by name; each is guarded, so the
        // order only matters where steps touch the same tables.
        sg20160229(organization, connection);
        sg20160311(organization, connection);
        sg20160313(organization, connection);
        sg20160401(organization, connection);
        sg20160407(organization, connection);
        sg20160411(organization, connection);
        max20160419(organization, connection);
        sg20160512(organization, connection);
        max20160806(organization, connection);
        sg20160601(organization, connection);
        sg20160707(organization, connection);
        max20160725(organization, connection);
        max20160208(organization, connection);
        max20160208_1(organization, connection);
        max20161108(organization, connection);
        max20160915(organization, connection);
        max20160915_2(organization, connection);
        max20160915_3(organization, connection);
        sg20161213(organization, connection);
        // Runs last, after the bon.detail, section 3 and report.quantitycontrol steps above have
        // made their changes.
        SectionDeltaRoutineUpdate.getInstance().doUpdate(organization, connection);
    }

    private void sg20161213(Organization organization, Connection connection) {
        // Not filtered by organization, so each per-organization call sets visible to 'N' for
        // every MecCodes row with id 0; repeated runs give the same result.
        executeSql(connection, "UPDATE MecCodes SET visible =  'N' WHERE id =0;\r\n");
    }

    private void sg20160707(Organization organization, Connection connection) {
        Statement statement = null;
        try {
            statement = connection.createStatement();
            ResultSet result = null;
            try {
                // The report section is created only when this organization has no section named
                // report.quantitycontrol.
                result = statement.executeQuery("SELECT id FROM Sections WHERE name='report.quantitycontrol' AND organization_id=" + organization.getId() + ";");
                if (!result.first()) {
                    // Builds the fields text one entry per CRLF-terminated line, each in the form
                    // group,field key,type; for example
                    // "report.quantitycontrol.article,article.number,INTEGER".
                    StringBuilder sb = new StringBuilder();
                    // The waitercriteria group gets six entries: waiter number and name, then
                    // person number and three name parts.
                    sb.append("report.quantitycontrol.waitercriteria,waiter.number,INTEGER\r\n");
                    sb.append("report.quantitycontrol.waitercriteria,waiter.name,STRING\r\n");

                    sb.append("report.quantitycontrol.waitercriteria,waiter.person.number,INTEGER\r\n");
                    sb.append("report.quantitycontrol.waitercriteria,waiter.person.firstname,STRING\r\n");
                    sb.append("report.quantitycontrol.waitercriteria,waiter.person.middlename,STRING\r\n");
                    sb.append("report.quantitycontrol.waitercriteria,waiter.person.lastname,STRING\r\n");


                    // The article and tender groups each get the same seven field keys with the
                    // same types, differing only in their group prefix.
                    sb.append("report.quantitycontrol.article,article.number,INTEGER\r\n");
                    sb.append("report.quantitycontrol.article,article.name,STRING\r\n");
                    sb.append("report.quantitycontrol.article,article.count,INTEGER\r\n");
                    sb.append("report.quantitycontrol.article,article.balance,FLOAT\r\n");
                    sb.append("report.quantitycontrol.article,article.quantity.current,INTEGER\r\n");
                    sb.append("report.quantitycontrol.article,article.quantity.notification,INTEGER\r\n");
                    sb.append("report.quantitycontrol.article,article.quantity.standard,INTEGER\r\n");
                    sb.append("report.quantitycontrol.tender,article.number,INTEGER\r\n");
                    sb.append("report.quantitycontrol.tender,article.name,STRING\r\n");
                    sb.append("report.quantitycontrol.tender,article.count,INTEGER\r\n");
                    sb.append("report.quantitycontrol.tender,article.balance,FLOAT\r\n");
                    sb.append("report.quantitycontrol.tender,article.quantity.current,INTEGER\r\n");
                    sb.append("report.quantitycontrol.tender,article.quantity.notification,INTEGER\r\n");
                    sb.append("report.quantitycontrol.tender,article.quantity.standard,INTEGER\r\n");
                    // Id and number are both 208; the row is a REPORT section whose generator is
                    // stored as a fully qualified class name, with page breaks disallowed ('N').
                    String sql = "INSERT INTO Sections (id, version, organization_id, is_active, number, name, description, image, fields, document_type, section_generator_name, is_page_break_allowed) VALUES (208, 0, " + organization.getId() + ", 'Y', 208, 'report.quantitycontrol', null, null, '" + sb.toString() + "', 'REPORT', 'amadeus.branch.documents.sectiongenerators.report.article.QuantityControlReportGenerator', 'N');";
                    executeSql(connection, sql);
                }
            } finally {
                if (result != null) {
                    result.close();
                }
            }
        } catch (SQLException e) {
            // nothing to do
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    // nothing to do
                }
            }
        }
    }

    private void sg20160601(Organization organization, Connection connection) {
        // Mixed-case keywords are still valid SQL; existing rows get 'N' from the default.
        if (!columnExists(connection, "SalesArticles", "use_netto")) {
            executeSql(connection, "AlTER TABlE SalesArticles ADD COLUMN use_netto CHAR(1) DEFAULT 'N';");
        }
    }

    private void max20161108(Organization organization, Connection connection) {
        // New column is filled with 0 for existing rows through its default.
        if (!columnExists(connection, "CoursedefinitionEntries", "sort_number")) {
            executeSql(connection, "ALTER TABLE CoursedefinitionEntries ADD sort_number INT DEFAULT 0;");
        }
    }

    private void max20160208(Organization organization, Connection connection) {
        // Changes the column type only when columnHasType reports it is not already longtext, so a
        // repeated run issues no ALTER.
        if (!columnHasType(connection, "TableHeaders", "description", "longtext", null)) {
            executeSql(connection, "AlTER TABlE TableHeaders MODIFY COLUMN description longtext;");
        }
    }

    private void max20160208_1(Organization organization, Connection connection) {
        // Same type change for the archive table, checked on its own.
        if (!columnHasType(connection, "TableHeaderArchive", "description", "longtext", null)) {
            executeSql(connection, "AlTER TABlE TableHeaderArchive MODIFY COLUMN description longtext;");
        }
    }

    private void max20160806(Organization organization, Connection connection) {
        // Existing menucards get 'N' through the default.
        if (!columnExists(connection, "Menucards", "is_bankett")) {
            executeSql(connection, "ALTER TABLE Menucards ADD is_bankett CHAR(1) DEFAULT 'N';");
        }
    }

    private void sg20160512(Organization organization, Connection connection) {
        // NOT NULL with default 'Y' marks all existing entries as active; the two tables are
        // checked separately, so one already having the column does not skip the other.
        if (!columnExists(connection, "CourseDefinitionEntries", "is_active")) {
            executeSql(connection, "ALTER TABLE CourseDefinitionEntries ADD COLUMN is_active CHAR(1) NOT NULL DEFAULT 'Y';");
        }

        if (!columnExists(connection, "CourseDefinitions", "is_active")) {
            executeSql(connection, "ALTER TABLE CourseDefinitions ADD COLUMN is_active CHAR(1) NOT NULL DEFAULT 'Y';");
        }
    }

    private void sg20160411(Organization organization, Connection connection) {
        // Existing entries get 'N' through the default.
        if (!columnExists(connection, "CourseDefinitionEntries", "acquire")) {
            executeSql(connection, "ALTER TABLE CourseDefinitionEntries ADD COLUMN acquire CHAR(1) DEFAULT 'N';");
        }
    }

    private void sg20160407(Organization organization, Connection connection) {
        // Live and archive tables get the same nullable column, each guarded by its own check.
        if (!columnExists(connection, "TableData", "coursedefentry_id")) {
            executeSql(connection, "ALTER TABLE TableData ADD COLUMN coursedefentry_id INT DEFAULT NULL;");
        }
        if (!columnExists(connection, "TableDataArchive", "coursedefentry_id")) {
            executeSql(connection, "ALTER TABLE TableDataArchive ADD COLUMN coursedefentry_id INT DEFAULT NULL;");
        }
    }

    private void sg20160322(Connection connection) {
        Statement statement = null;
        try {
            statement = connection.createStatement();

            ResultSet result = null;
            try {
                // Looks up row 23 without any organization filter; the category is set only if
                // that row exists.
                result = statement.executeQuery("SELECT id FROM PeripheralEquipmentTypes WHERE id=23;");
                if (result.first()) {
                    executeSql(connection, "UPDATE PeripheralEquipmentTypes SET category =  'SERVER' WHERE id =23;\r\n");
                }
            } finally {
                if (result != null) {
                    result.close();
                }
            }
        } catch (SQLException e) {
            // nothing to do
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException ex) {
                    // nothing to do
                }
            }
        }
    }

    private void sg20160401(Organization organization, Connection connection) {

        /*--------------------------------------------------MecCodes-----------------------------------------------------------*/
        if (indexExists(connection, "CourseDefinitionEntries", "UQ_CourseDefinitionEntries_article")) {
            // The unique index is dropped only if indexExists finds it; a failing drop is printed
            // and the remaining steps still run.
            String remove = "ALTER TABLE CourseDefinitionEntries DROP INDEX UQ_CourseDefinitionEntries_article;";
            try {
                executeSql(connection, remove);
            } catch (Exception exc) {
                exc.printStackTrace();
            }

        }
        // Redefines articleoption_id as a nullable INT(11) if it is not nullable yet, again
        // printing any failure and carrying on.
        if (!columnIsNullable(connection, "CourseDefinitionEntries", "articleoption_id")) {
            String nullable = "ALTER TABLE CourseDefinitionEntries CHANGE  articleoption_id  articleoption_id INT( 11 ) NULL;";
            try {
                executeSql(connection, nullable);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

        if (!columnExists(connection, "CourseDefinitionEntries", "meccodeoption_id")) {
            // The column is added without a try block; only the foreign key that follows is
            // wrapped.
            executeSql(connection, "ALTER TABLE CourseDefinitionEntries ADD COLUMN meccodeoption_id INT( 11 ) NULL;");
            // Composite foreign key on (meccodeoption_id, organization_id) against MecCodes. If
            // this ALTER fails, the column still exists, so the check above skips the whole block
            // on later runs and the key is not tried again.
            String fkmec = "ALTER TABLE CourseDefinitionEntries ADD CONSTRAINT FK_CourseDefinitionEntries_MecCodes FOREIGN KEY (meccodeoption_id, organization_id) REFERENCES MecCodes (id, organization_id);";
            try {
                executeSql(connection, fkmec);
            } catch (Exception exc) {
                exc.printStackTrace();
            }

        }
        if (!columnExists(connection, "CourseDefinitionEntries", "meccodegroupoption_id")) {
            executeSql(connection, "ALTER TABLE CourseDefinitionEntries ADD COLUMN meccodegroupoption_id INT( 11 ) NULL;");
            // Same composite foreign key pattern against MecCodeGroups for the group option
            // column, with the same one-time attempt.
            String fkmec = "ALTER TABLE CourseDefinitionEntries ADD CONSTRAINT FK_CourseDefinitionEntries_MecCodeGroups FOREIGN KEY (meccodegroupoption_id, organization_id) REFERENCES MecCodeGroups (id, organization_id);";
            try {
                executeSql(connection, fkmec);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

        if (!columnExists(connection, "CourseDefinitionEntries", "type")) {
            // NOT NULL with default 'ARTICLE' gives every existing entry that type.
            executeSql(connection, "ALTER TABLE CourseDefinitionEntries ADD COLUMN type VARCHAR(32) NOT NULL DEFAULT 'ARTICLE';");

        }
    }

    private void sg20160313(Organization organization, Connection connection) {
        if (!columnExists(connection, "TableData", "coursepriceprint")) {
            // NOT NULL with default 0 fills existing rows; the archive table below gets the same
            // column through its own check.
            executeSql(connection, "ALTER TABLE  TableData ADD COLUMN coursepriceprint BIGINT(20) NOT NULL DEFAULT 0;");
        }
        if (!columnExists(connection, "TableDataArchive", "coursepriceprint")) {
            executeSql(connection, "ALTER TABLE  TableDataArchive ADD COLUMN coursepriceprint BIGINT(20) NOT NULL DEFAULT 0;");
        }
    }

    private void sg20160229(Organization organization, Connection connection) {
        // delete table primary key
        if (primarykeyExists(connection, "vouchers_salesarticles", "PRIMARY")) {
            // After this the table no longer enforces unique rows through a primary key.
            executeSql(connection, "ALTER TABLE vouchers_salesarticles DROP PRIMARY KEY;");
        }
    }

    private void sg20160311(Organization organization, Connection connection) {
        Statement statement = null;
        try {
            statement = connection.createStatement();
            Integer id = null;
            ResultSet result = null;
            try {
                // Two cases lead to bonDetailSectionUpdate: the organization has no bon.detail
                // section at all, or its fields text lacks any of three level.number entries.
                result = statement.executeQuery("SELECT id FROM Sections WHERE name='bon.detail' AND organization_id=" + organization.getId() + ";");
                if (result.first()) {
                    // Running a second query on the same Statement closes the first ResultSet, so
                    // only this one is left for the finally block. The first pattern needs a space
                    // after STRING, so "bon.detail.article,level.number,STRING" matches only when
                    // a space follows it.
                    result = statement.executeQuery("SELECT id FROM Sections WHERE name='bon.detail' AND (fields LIKE '%bon.detail.article,level.number,STRING %' AND fields LIKE '%bill.detail.tender,level.number,INTEGER%' AND fields LIKE '%bon.detail.tender,level.number,STRING%') AND organization_id=" + organization.getId() + ";");
                    if (!result.first()) {
                        SectionDeltaRoutineUpdate.getInstance().bonDetailSectionUpdate(organization.getId(), connection);
                    }
                } else {
                    SectionDeltaRoutineUpdate.getInstance().bonDetailSectionUpdate(organization.getId(), connection);
                }
            } finally {
                if (result != null) {
                    result.close();
                }
            }
        } catch (SQLException e) {
            // nothing to do
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    // nothing to do
                }
            }
        }
    }

    private void max20160725(Organization organization, Connection connection) {
        // The insert runs only when executeJdbcQueryArray returns an empty result, meaning the
        // organization has no finance type with number 13.
        if (executeJdbcQueryArray(connection, "SELECT id FROM FinanceTypes WHERE number=13 AND organization_id=" + organization.getId() + ";").isEmpty()) {
            // Inserts a row with the fixed id 13 and number 13, named MenuStorno; the clearing and
            // permission columns get the literal values shown, with only fixed_number set to 'Y'.
            executeSql(connection, "INSERT INTO FinanceTypes (id, organization_id, number, name, category_id, clearing_factor, clearing_relative, clearing_absolute, fixed_number, negative_balance_allowed, use_mixed_allowed, book_after_allowed) VALUES (13, " + organization.getId() + ", 13, 'MenuStorno', 1, -1, 100000000, 0, 'Y', 'N', 'N', 'N');\r\n");
        }
    }

}

package amadeus.update.routines;

import amadeus.common.Organization;
import amadeus.update.AbstractDeltaRoutine;
import amadeus.update.DeltaRoutine;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

@Deprecated
public class DeltaRoutine000002Snapshot extends AbstractDeltaRoutine implements DeltaRoutine {

	/**
	 * Each step checks for an existing table, row or column first, so the routine can run against
	 * a partly updated schema.
	 */
	private void cd20110920(Organization organization, Connection connection) {

		//20110920
		//Create 'DocumentTemplates' table with its default rows, 'print_first_page_header' and 'print_last_page_footer' columns,
		//and the 'template_id' column at 'Documents' table.
		if (!this.tableExists(connection, "DocumentTemplates")) {
			
			this.executeSql(connection, 
				"CREATE TABLE DocumentTemplates " +
				"( " +
				"id INTEGER NOT NULL AUTO_INCREMENT, " +
				"version INTEGER DEFAULT 0, " +
				"organization_id INTEGER NOT NULL, " +
				"is_active CHAR(1) DEFAULT 'Y', " +
				"number INTEGER NOT NULL, " +
				"name VARCHAR(64) NOT NULL, " +
				"description LONGTEXT, " +
				"image LONGTEXT, " +
				"page_width INTEGER NOT NULL DEFAULT 0, " +
				"page_height INTEGER NOT NULL DEFAULT 0, " +
				"margin_top INTEGER NOT NULL DEFAULT 0, " +
				"margin_right INTEGER NOT NULL DEFAULT 0, " +
				"margin_bottom INTEGER NOT NULL DEFAULT 0, " +
				"margin_left INTEGER NOT NULL DEFAULT 0, " +
				"parameters LONGTEXT, " +
				"PRIMARY KEY (id, organization_id), " +
				"UNIQUE UQ_DocumentTemplates_name(name, organization_id), " +
				"UNIQUE UQ_DocumentTemplates_number(number, organization_id) " +
				") Engine=InnoDB;"
			);
			// Deleting an organization cascades to its templates.
			this.executeSql(connection,
				"ALTER TABLE DocumentTemplates ADD CONSTRAINT FK_DocumentTemplates_Organizations FOREIGN KEY (organization_id) REFERENCES Organizations (id) ON DELETE CASCADE;"
			);
		}

		Statement statement = null;
		ResultSet result = null;
		
		// Any SQLException from the default-row checks is swallowed, so the column additions below
		// still run.
		try {
			statement = connection.createStatement();
			
			//Create "No assignment" document template.
			try {
				// Each default row is checked by id and organization, so rerunning this routine
				// inserts nothing twice.
				result = statement.executeQuery("SELECT id FROM DocumentTemplates WHERE id=0 AND organization_id="+organization.getId()+";");
				if (!result.first()) {
					this.executeSql(connection, 
							"INSERT INTO DocumentTemplates (organization_id, number, name, page_width, page_height, margin_top, margin_right, margin_bottom, margin_left) " +
							"VALUES ("+organization.getId()+", 0, 'Keine Zuordnung', -1, -1, -1, -1, -1, -1);\r\n"
						);
					// The insert above omits id, so AUTO_INCREMENT assigns one; it is then moved
					// to 0 by matching number=0, which is unique per organization.
					this.executeSql(connection, "UPDATE DocumentTemplates SET id=0 WHERE organization_id="+organization.getId()+" AND number=0;");
				}
			} finally {
				if (result != null)
					result.close();
			}
			
			//Create default "Bill" document template.
			try {
				result = statement.executeQuery("SELECT id FROM DocumentTemplates WHERE id=1 AND organization_id="+organization.getId()+";");
				if (!result.first()) {
					// The id is given explicitly here, unlike the "No assignment" row, so no
					// follow-up update is needed.
					this.executeSql(connection, 
							"INSERT INTO DocumentTemplates (id, organization_id, number, name, page_width, page_height, margin_top, margin_right, margin_bottom, margin_left) " +
							"VALUES (1, "+organization.getId()+", 1, 'Bonrolle', -1, -1, -1, -1, -1, -1);\r\n"
						);
				}
			} finally {
				if (result != null)
					result.close();
			}
		} catch (SQLException sqle) {
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException sqle) {
				}
			}
		}
		
		// Both flags default to 'Y', so existing templates keep printing header and footer.
		if (!this.columnExists(connection, "DocumentTemplates", "print_first_page_header"))
			this.executeSql(connection, 
				"AlTER TABLE DocumentTemplates ADD COLUMN print_first_page_header CHAR(1) DEFAULT 'Y';"
			);
		
		if (!this.columnExists(connection, "DocumentTemplates", "print_last_page_footer"))
			this.executeSql(connection, 
				"AlTER TABLE DocumentTemplates ADD COLUMN print_last_page_footer CHAR(1) DEFAULT 'Y';"
			);
		
		//Add 'template_id' column with constraint to 'Documents' table.
		if (!this.columnExists(connection, "Documents", "template_id")) {
			this.executeSql(connection, 
					"AlTER TABLE Documents ADD COLUMN template_id INTEGER DEFAULT NULL;"
				);
			// The key is composite because DocumentTemplates is keyed by (id, organization_id); a
			// document can only reference a template of its own organization.
			this.executeSql(connection, 
					"ALTER TABLE Documents ADD CONSTRAINT FK_Documents_DocumentTemplates FOREIGN KEY (template_id, organization_id) REFERENCES DocumentTemplates (id, organization_id) ON DELETE CASCADE;"
				);
		}
	}
}

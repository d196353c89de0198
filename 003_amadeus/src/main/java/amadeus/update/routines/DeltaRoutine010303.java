/*
 * Schema and data migration step for version 01.03.03, run as a singleton on a JDBC connection.
 * doUpdateAmadeus handles the shared tables and doUpdate handles one organization; each first
 * triggers the 01.02.06 and 01.03.02 routines, then runs its own steps in a fixed order. Every
 * step checks the current schema or rows before altering, so running it again leaves a finished
 * database unchanged. Most steps report failures only by printing them or ignoring them.
 */
package amadeus.update.routines;

import amadeus.common.Organization;
import amadeus.licence.client.AmadeusGastroException;
import amadeus.update.AbstractDeltaRoutine;
import amadeus.update.DeltaRoutine;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.apache.commons.codec.binary.Base64;

public class DeltaRoutine010303 extends AbstractDeltaRoutine implements DeltaRoutine {
    
    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance,
     * handed out by getInstance.
     */
    private static DeltaRoutine instance = new DeltaRoutine010303();
    
    private DeltaRoutine010303() {}
    
    public static DeltaRoutine getInstance() {
        return instance;
    }
    
    @Override
    public String getVersion() {
        return "01.03.03";
    }
    
    @Override
    protected void doUpdateAmadeus(Connection connection) {
        // The earlier routines run first, so this version's changes are applied on top of their
        // schema.
        DeltaRoutine010206.getInstance().executeAmadeusUpdate();
        DeltaRoutine010302.getInstance().executeAmadeusUpdate();
        if (!columnExists(connection, "Organizations", "licenceUrl")) {
            String url = "http://portal.vendor.example/interface/";
            
            // The Base64 output uses only letters, digits, '+', '/' and '=', so it cannot break
            // the quoted DEFAULT literal it is placed in.
            String value = encryptString(url, "Amadeus");
            executeSql(connection, "ALTER TABLE Organizations ADD COLUMN licenceUrl VARCHAR(255) DEFAULT '" + value + "';");
        }
        
        // The licence column is dropped only after licenceUrl exists, and only if it is still
        // present.
        if (columnExists(connection, "Organizations", "licence")) {
            executeSql(connection, "ALTER TABLE Organizations DROP COLUMN licence ;");
        }
        // Both peripheral-type inserts run after the column changes and check for their own id
        // first.
        sg20160107(connection);
        sg20160224(connection);
    }

    /**
     * For the organization, finds section 3 and checks whether its fields text already contains
     * the marker header.document,count.mainarticle,STRING. If no such row is found, the whole
     * fields value is replaced with the metadata string from SectionDeltaRoutineUpdate. A
     * SQLException is printed and the method returns normally.
     */
    private void max20160419(Organization organization, Connection connection) {
        Statement statement = null;
        try {
            statement = connection.createStatement();
            ResultSet result = null;
            try {
                result = statement.executeQuery(
                		"SELECT id, fields FROM Sections WHERE id = 3 AND organization_id = " + organization.getId() + " AND fields LIKE '%header.document,count.mainarticle,STRING%';");
                // first() is false when no row matches, either because section 3 lacks the marker
                // or because the organization has no section 3; the UPDATE then affects zero rows
                // in that second case.
                if (!result.first()) {
                    executeSql(connection, "UPDATE Sections SET fields = '" + SectionDeltaRoutineUpdate.getInstance().bonHeaderFooterMetaData() + "' WHERE organization_id = " + organization.getId() + " AND id = 3;");
                }
            } finally {
                if (result != null) {
                    result.close();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {}
            }
        }
	}

	/**
	 * Adds peripheral equipment type 23 unless a row with that id exists. A SQLException from the
	 * lookup or insert is swallowed, so a failed run is retried by the same check on the next run.
	 */
	private void sg20160224(Connection connection) {
        Statement statement = null;
        try {
            statement = connection.createStatement();
            ResultSet result = null;
            try {
                result = statement.executeQuery("SELECT id FROM PeripheralEquipmentTypes WHERE id=23;");
                if (!result.first()) {
                	executeSql(connection, "INSERT INTO PeripheralEquipmentTypes (id, number, name, pet_category, category, swtype) VALUES (23, 23, 'BANKETT', 'SOFTWARE_INTERFACE', 'OTHER', 'BANKETT');\r\n");
                }
            } finally {
                if (result != null) {
                    result.close();
                }
            }
        } catch (SQLException e) {
            // do nothing
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {}
            }
        }
    }

    /**
     * Each character of text is XORed with the key character at the same position, wrapping around
     * the key. With a key of length 3, i=3 resets j to 0 and reuses the first key character. The
     * result is then Base64-encoded from the platform's default-charset bytes.
     */
    private static String encryptString(String text, String key)  {
        StringBuffer sb = new StringBuffer(text);
        int lenStr = text.length();
        int lenKey = key.length();
        // An empty text skips the loop and encodes an empty string; an empty key makes
        // key.charAt(0) throw as soon as text is non-empty.
        for (int i = 0, j = 0; i < lenStr; i++, j++) {
            if (j >= lenKey) {
                j = 0;
            }
            sb.setCharAt(i, (char) (text.charAt(i) ^ key.charAt(j)));
        }        
        String ret = Base64.encodeBase64String(sb.toString().getBytes());
        return ret;    
    }

    @Override
    protected void doUpdate(Organization organization, Connection connection) {
        // The per-organization parts of the earlier routines run before this version's own steps.
        DeltaRoutine010206.getInstance().executeUpdate();
        DeltaRoutine010302.getInstance().executeUpdate();
        
        sg29092015(organization, connection);
        sg13222015(organization, connection);
        sg20160205(organization, connection);
        sg20160212(organization, connection);
        sg20160313(organization, connection);
        max20160419(organization, connection);
        sg20160601(organization, connection);
    }

    /**
     * Rows already present get 'N' from the column default.
     */
    private void sg20160601(Organization organization, Connection connection) {
    	if (!columnExists(connection, "SalesArticles", "use_netto")) {
            executeSql(connection, "AlTER TABlE SalesArticles ADD COLUMN use_netto CHAR(1) DEFAULT 'N';");
        }
    }

    private void sg13222015(Organization organization, Connection connection) {
    	if (!columnExists(connection, "CourseDefinitionEntries", "vatcalcprice")) {
            executeSql(connection, "ALTER TABLE CourseDefinitionEntries ADD COLUMN vatcalcprice BIGINT DEFAULT 0;");
    	}
	}

	/**
	 * The same column is added to TableData and TableDataArchive; each table is checked on its
	 * own, so a half-finished earlier run gets completed.
	 */
	private void sg20160313(Organization organization, Connection connection) {
		if (!columnExists(connection, "TableData", "coursepriceprint")) {
			executeSql(connection, "ALTER TABLE  TableData ADD COLUMN coursepriceprint BIGINT(20) NOT NULL DEFAULT 0;");
		}

		if (!columnExists(connection, "TableDataArchive", "coursepriceprint")) {
			executeSql(connection, "ALTER TABLE  TableDataArchive ADD COLUMN coursepriceprint BIGINT(20) NOT NULL DEFAULT 0;");
		}
	}

	/**
     * Parameter PRINT BILL DAYEND einfuegen
     *
     * @param organization
     * @param connection
     */
    private void sg20160212(Organization organization, Connection connection) {
        Statement statement = null;
        try {
            statement = connection.createStatement();
            ResultSet result = null;
            try {
                // The lookup is by parameter name and organization, not by id, so an existing row
                // with that name blocks the insert whatever its id.
                result = statement.executeQuery("SELECT id FROM amadeus.MasterDataParameters WHERE name='PRINT BILL DAYEND' AND organization_id=" + organization.getId() + ";");
                if (!result.first()) {
                    // Inserts with fixed id 52, number 112, active flag 'Y' and value '0'.
                    String sql = "INSERT INTO amadeus.MasterDataParameters (id, version, organization_id, is_active, number, name, description, image, value) VALUES(52, 0," +
                            organization.getId() + " , 'Y', 112, 'PRINT BILL DAYEND', NULL, NULL, '0');";
                    executeSql(connection, sql);
                }
            } finally {
                if (result != null) {
                    result.close();
                }
            }
        } catch (SQLException e) {
            // do nothing
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {}
            }
        }
    }
    
    /**
     * Encrypts the UTF-8 bytes of message with triple DES in ECB mode without padding, so the byte
     * length must be a multiple of 8 or doFinal throws. Any exception, including key errors from
     * createKey, is wrapped in AmadeusGastroException.
     */
    private byte[] encrypt(String keytext, String message) throws AmadeusGastroException {
        try {
            SecretKey key = createKey(keytext);
            
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            
            cipher.init(Cipher.ENCRYPT_MODE, key);
            
            byte[] result = cipher.doFinal(message.getBytes(Charset.forName("UTF-8")));
            
            return result;
        } catch (Exception e) {
            throw new AmadeusGastroException(e);
        }
    }
    
    private SecretKey createKey(String keystr) throws IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException {
        // DESedeKeySpec needs at least 24 key bytes and uses the first 24; shorter UTF-8 text
        // makes it throw InvalidKeyException.
        DESedeKeySpec keyspec = new DESedeKeySpec(keystr.getBytes(Charset.forName("UTF-8")));
        SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DESede");
        SecretKey key = keyfactory.generateSecret(keyspec);
        
        return key;
    }

    /**
	 * add count and salesarticle_id column to voucher transaktions
     * @param organization
     * @param connection
     */
    private void sg20160205(Organization organization, Connection connection) {
    	// Existing transactions get count 0 because of the NOT NULL default; salesarticle_id stays
    	// null on them.
    	if (!columnExists(connection, "VoucherTransactions", "count")) {
            executeSql(connection, "ALTER TABLE VoucherTransactions ADD COLUMN count INTEGER(11)  NOT NULL default 0;");
    	}
    	if (!columnExists(connection, "VoucherTransactions", "salesarticle_id")) {
            executeSql(connection, "ALTER TABLE VoucherTransactions ADD COLUMN salesarticle_id INTEGER(11) default null;");
    	}
	}
    
    /**
     * PC Caddie hinzufuegen
     *
     * @param connection
     */
	private void sg20160107(Connection connection) {
		Statement statement = null;
        try {
            statement = connection.createStatement();
            ResultSet result = null;
            try {
                result = statement.executeQuery("SELECT id FROM PeripheralEquipmentTypes WHERE id=22;");
                if (!result.first()) {
                	executeSql(connection, "INSERT INTO PeripheralEquipmentTypes (id, number, name, pet_category, category, swtype) VALUES (22, 22, 'PC Caddie', 'SOFTWARE_INTERFACE', 'OTHER', 'VOUCHER');\r\n");
                }
            } finally {
                if (result != null) {
                    result.close();
                }
            }
        } catch (SQLException e) {
            // do nothing
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {}
            }
        }
	}
	
    /**
     * Feld Kommentar fuer Reservierungen hinzufuegen
     */
    private void sg29092015(Organization organization, Connection connection) {
        if (!columnExists(connection, "Reservations", "comment")) {
            executeSql(connection, "ALTER TABLE Reservations ADD COLUMN comment LongText;");
        }
        if (!columnExists(connection, "Reservations", "table_id")) {
            executeSql(connection, "ALTER TABLE Reservations ADD COLUMN table_id INTEGER;");
        }
        if (!columnExists(connection, "Reservations", "device_id")) {
            executeSql(connection, "ALTER TABLE Reservations ADD COLUMN device_id INTEGER;");
        }
        
        // columnHasType compares against INTEGER with size 11; when it differs, the column is
        // redefined as INT(11) NOT NULL.
        if (!columnHasType(connection, "Reservations", "source_id", "INTEGER", "11")) {
            executeSql(connection, "ALTER TABLE  `Reservations` CHANGE  `source_id`  `source_id` INT( 11 ) NOT NULL;");
        }
        
        if (!columnHasType(connection, "Reservations", "customer_id", "INTEGER", "11")) {
            executeSql(connection, "ALTER TABLE  `Reservations` CHANGE  `customer_id`  `customer_id` INT( 11 ) NOT NULL;");
        }
        
        if (!columnHasType(connection, "Reservations", "customer_id", "INTEGER", "11")) {
            executeSql(connection, "ALTER TABLE  `Reservations` CHANGE  `customer_id`  `customer_id` INT( 11 ) NOT NULL;");
        }
        
        // A missing default (null) also fails the "0" check and triggers the change.
        // JuristicPersons is altered in the same branch, so its default is only corrected when the
        // NaturalPersons default is not "0".
        if (!"0".equals(getColumnDefaultValue(connection, "NaturalPersons", "sourcenumber"))) {
        	executeSql(connection, "ALTER TABLE NaturalPersons MODIFY COLUMN sourcenumber INTEGER DEFAULT 0;");
        	executeSql(connection, "ALTER TABLE JuristicPersons MODIFY COLUMN sourcenumber INTEGER DEFAULT 0;");
        }
    }
    
}

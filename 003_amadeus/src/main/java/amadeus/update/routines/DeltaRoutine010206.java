/*
 * Delta for version 01.02.06, exposed as a single shared DeltaRoutine. doUpdateAmadeus gets only a
 * connection and inserts a missing peripheral equipment type. doUpdate runs per organization and
 * mostly adds guarded columns. It also refreshes finance report section 200 when a marker is
 * missing and appends an ASK_SITE_MANDATORY entry to each operations profile's CSV parameters. The
 * two methods named sg20141020 are separate overloads: the connection-only one serves
 * doUpdateAmadeus, the other serves doUpdate.
 */
package amadeus.update.routines;

import amadeus.common.Organization;
import amadeus.update.AbstractDeltaRoutine;
import amadeus.update.DeltaRoutine;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.lang.StringUtils;

public class DeltaRoutine010206 extends AbstractDeltaRoutine implements
		DeltaRoutine 
{ 
	private static  DeltaRoutine instance = new DeltaRoutine010206();

	private DeltaRoutine010206() 
	{
	}
	
	public static  DeltaRoutine getInstance() 
	{
		return instance;
	}
	
	public String getVersion()
	{
		return "01.02.06";
	}

	protected void doUpdateAmadeus( Connection conn )
	{
		// No organization is available here, so the connection-only overload runs rather than the
		// per-organization sg20141020 below.
		sg20141020(conn);
	}
	
	private void sg20141020(Connection conn)
	{
		Statement st = null;
		ResultSet rs = null;
		try
		{
			st = conn.createStatement();
			try
			{
				rs = st.executeQuery("SELECT id FROM PeripheralEquipmentTypes WHERE id=19;");
				// Type 19 is inserted only when no row with that id exists, so a rerun adds
				// nothing. An SQLException in this method is dropped without being printed, unlike
				// the per-organization routines.
				if(!rs.first())
				{
					String sql = "";
					sql = "INSERT INTO PeripheralEquipmentTypes (id, number, name, pet_category, category, swtype) VALUES (19, 19, 'Alderhaus Voucher', 'SOFTWARE_INTERFACE', 'OTHER', 'VOUCHER');\r\n";
					executeSql(conn, sql);
				}
			}
			finally
			{
				if( rs != null )
					rs.close();
			}
		}
		catch( SQLException e )
		{
		}
		finally
		{
			if( st != null) 
				try
				{
					st.close();
				}
				catch( SQLException e )
				{
				}
		}
	}

	protected void doUpdate( Organization organization, Connection conn )
	{
		// sg20141008 must run before sg20141009, because allowed_negative_tender is placed AFTER
		// allowed_split_always, which sg20141008 creates.
		sg20141008(organization, conn);
		sg20141009(organization, conn);
		sg20141014(organization, conn);
		sg20141020(organization, conn);
		sg20141103(organization, conn);
		sg20141113(organization, conn);
		sg20141219(organization, conn);
		sg20150302(organization, conn);
	}
	
	@SuppressWarnings("unused")
	private void sg20141219(Organization organization, Connection conn)
	{
	}
	
	private void sg20150302(Organization organization, Connection conn)
	{
		if (!columnExists(conn, "PluNumbers", "price"))
		{
			String sql = "ALTER TABLE  PluNumbers ADD COLUMN price BIGINT DEFAULT NULL;";
			executeSql(conn, sql);
		}
	}
	
	private void sg20141113(Organization organization, Connection conn)
	{
		Statement st = null;
		ResultSet rs = null;
		try
		{
			st = conn.createStatement();
			try
			{
				rs = st.executeQuery("SELECT id, csvparameters FROM OperationsProfiles WHERE organization_id = " + organization.getId() + ";");
				while (rs.next()) 
				{
					String tmp = rs.getString(2);
					// Rows with null or empty parameters are left alone. Rows that already mention
					// ASK_SITE_MANDATORY are also left alone, so a rerun does not append the entry
					// twice.
					if(tmp != null && !"".equals(tmp) && !tmp.contains("ASK_SITE_MANDATORY"))
					{
						int id = rs.getInt(1);
					
						// keep escaped line breaks and quotes intact inside the SQL literal
						tmp = StringUtils.replace(tmp, "\\n", "\\\\n");
						// Example: stored text a\nit's (a literal backslash-n) becomes a\\nit''s
						// in the SQL literal. MySQL reads that back as a\nit's, so the stored text
						// keeps its original form.
						tmp = StringUtils.replace(tmp, "'", "''");
						// The Java text \\\\n is \\n inside the SQL literal and is stored as a
						// literal backslash-n, matching the separator already in the stored value.
						tmp = tmp + "ASK_SITE_MANDATORY,NONE,*\\\\n";
						
						String sqlupdate = "Update OperationsProfiles set csvparameters = '" + tmp + "' where id = " + id + " AND organization_id = " + organization.getId() + ";";
						executeSql(conn, sqlupdate);
					}
				}
			}
			finally
			{
				if( rs != null )
					rs.close();
			}
		}
		catch( SQLException e )
		{
			e.printStackTrace();
		}
		finally
		{
			if( st != null) 
				try
				{
					st.close();
				}
				catch( SQLException e )
				{
				}
		}
		
	}
	
	private void sg20141103(Organization organization, Connection conn)
	{
		if (!columnExists(conn, "TableHeaders", "site_asked"))
		{
			String sql = "ALTER TABLE TableHeaders ADD COLUMN site_asked CHAR(1) default 'N';";
			executeSql(conn, sql);
		}
	}
	
	private void sg20141020(Organization organization, Connection conn)
	{
		if (!columnExists(conn, "FinancialServiceProviders", "params"))
		{
			String sql = "ALTER TABLE FinancialServiceProviders ADD COLUMN params TEXT default NULL;";
			executeSql(conn, sql);
		}
	}
	
	private void sg20141014(Organization organization, Connection conn)
	{
		if (!columnExists(conn, "TableData", "provision_free"))
		{
			String sql = "ALTER TABLE  TableData ADD COLUMN provision_free VARCHAR(1) NOT NULL DEFAULT 'N';";
			executeSql(conn, sql);
		}
		if (!columnExists(conn, "SalesArticlePrices", "provision_free"))
		{
			String sql = "ALTER TABLE SalesArticlePrices ADD COLUMN provision_free VARCHAR(1) NOT NULL DEFAULT 'N';";
			executeSql(conn, sql);
		}
		Statement st = null;
		ResultSet rs = null;
		try
		{
			st = conn.createStatement();
			try
			{
				// The marker text checks whether section 200 already carries the provision
				// free-count field. If it does not, the section is passed to reportFinanceUpdate.
				rs = st.executeQuery("SELECT id, fields FROM Sections WHERE id = 200 AND organization_id = " + organization.getId() + " AND fields LIKE '%report.finance.provision,free.count,INTEGER%';");
				if(!rs.first())
				{
					SectionDeltaRoutineUpdate.getInstance().reportFinanceUpdate(organization.getId(), conn);
				}
			}
			finally
			{
				if( rs != null )
					rs.close();
			}
		}
		catch( SQLException e )
		{
			e.printStackTrace();
		}
		finally
		{
			if( st != null) 
				try
				{
					st.close();
				}
				catch( SQLException e )
				{
				}
		}
	}

	private void sg20141008(Organization organization, Connection conn)
	{
		if (!columnExists(conn, "SalesArticles", "allowed_split_always"))
		{
			String sql = "ALTER TABLE  SalesArticles ADD COLUMN allowed_split_always VARCHAR(1) NOT NULL DEFAULT 'N' AFTER priority;";
			executeSql(conn, sql);
		}
	}
	
	private void sg20141009(Organization organization, Connection conn)
	{
		if (!columnExists(conn, "SalesArticles", "allowed_negative_tender"))
		{
			String sql = "ALTER TABLE  SalesArticles ADD COLUMN allowed_negative_tender VARCHAR(1) NOT NULL DEFAULT 'N' AFTER allowed_split_always;";
			executeSql(conn, sql);
		}
	}

}

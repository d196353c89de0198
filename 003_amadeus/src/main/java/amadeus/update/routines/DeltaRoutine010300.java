/*
 * Delta for version 01.03.00. doUpdate applies it per organization in a fixed order, and
 * doUpdateAmadeus does nothing. Most steps add or drop a column behind an existence check. Others
 * change data: they refresh finance report section 200, append a DD_DEFAULT_WAITER entry to
 * operations profile CSV parameters, and empty PluLists when the alphacode column is first added.
 * SplitJournal is created with its foreign keys, and a copy that still carries the UNIQUE_entry
 * index is dropped and rebuilt through the same creation step. getWaiter supplies the waiter
 * number for the profile entry.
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

public class DeltaRoutine010300 extends AbstractDeltaRoutine implements
		DeltaRoutine 
{ 
	private static  DeltaRoutine instance = new DeltaRoutine010300();

	private DeltaRoutine010300() 
	{
	}
	
	public static  DeltaRoutine getInstance() 
	{
		return instance;
	}
	
	public String getVersion()
	{
		return "01.03.00";
	}

	protected void doUpdateAmadeus( Connection conn )
	{
	}

	protected void doUpdate( Organization organization, Connection conn )
	{		
		sg20141118(organization, conn);
		sg20141121(organization, conn);
		sg20141122(organization, conn);
		sg20141119(organization, conn);
		sg20141127(organization, conn);
		sg20141208(organization, conn);
		sg20141214(organization, conn);
		sg20141216(organization, conn);
		sg20141217(organization, conn);
		sg20150119(organization, conn);
		max20150211(organization, conn);
		// sg20150303 runs before sg20150304. SplitJournal therefore exists when sg20150304 looks
		// for the UNIQUE_entry index.
		sg20150303(organization, conn);
		sg20150304(organization, conn);
		sg20150305(organization, conn);
		

	}
	
	private void sg20150305(Organization organization, Connection conn)
	{
		if (!columnExists(conn, "FinanceTypes", "selectionvbillids"))
		{
			String sql = "ALTER TABLE  FinanceTypes ADD COLUMN selectionvbillids VARCHAR( 128 ) DEFAULT NULL;";
			executeSql(conn, sql);
		}
		
	}
	
	private void sg20150304(Organization organization, Connection conn)
	{
		// A table that still has the UNIQUE_entry index is dropped with all its rows. It is then
		// rebuilt by sg20150303, whose CREATE statement defines no such index. Once rebuilt, the
		// check fails and later runs leave the table alone.
		if(indexExists(conn, "SplitJournal", "UNIQUE_entry"))
		{
			String sql = "DROP TABlE SplitJournal;";
			executeSql(conn, sql);
			
			sg20150303(organization, conn);
		}
	}
	
	private void sg20150303(Organization organization, Connection conn)
	{
		// The primary key combines id with organization_id, businessdate and zcount. Within one
		// organization, business date and z count, a row is identified by its auto-increment id.
		if (!tableExists(conn, "SplitJournal"))
		{
			String sql = "CREATE TABLE SplitJournal(" +
					"id INTEGER NOT NULL AUTO_INCREMENT, " + 
					"organization_id INTEGER NOT NULL, " + 
					"businessdate DATE NOT NULL, " + 
					"zcount INTEGER NOT NULL, " + 
					"timestamp TIMESTAMP NOT NULL, " + 
					"source INTEGER NOT NULL, " + 
					"target INTEGER NOT NULL, " + 
					"tabledata_id INTEGER NOT NULL, " + 
					
					"waiter_id INTEGER NOT NULL, " + 
					"waiterteam_id INTEGER DEFAULT NULL, " + 
					"waiterperson_id INTEGER NOT NULL, " + 	
					"masterwaiter_id INTEGER DEFAULT NULL, " + 
					"masterwaiterperson_id INTEGER DEFAULT NULL, " + 	
					" PRIMARY KEY (id, organization_id, businessdate, zcount)" +
					")" +
					"  Engine=InnoDB;";
			executeSql(conn, sql);
			
			// The foreign keys are added only in the same call that creates the table. A table
			// that already existed is not given them here.
			executeSql(conn, "ALTER TABLE SplitJournal ADD CONSTRAINT FK_SplitJournal_Organizations FOREIGN KEY (organization_id) REFERENCES Organizations (id) ON DELETE CASCADE;\r\n");
			

			executeSql(conn, "ALTER TABLE SplitJournal ADD CONSTRAINT FK_SplitJournal_Waiters_waiter FOREIGN KEY (waiter_id, organization_id) REFERENCES Waiters (id, organization_id) ON DELETE CASCADE;\r\n");
			executeSql(conn, "ALTER TABLE SplitJournal ADD CONSTRAINT FK_SplitJournal_WaiterTeams FOREIGN KEY (waiterteam_id, organization_id) REFERENCES WaiterTeams (id, organization_id) ON DELETE CASCADE;\r\n");
			executeSql(conn, "ALTER TABLE SplitJournal ADD CONSTRAINT FK_SplitJournal_Waiters_masterwaiter FOREIGN KEY (masterwaiter_id, organization_id) REFERENCES Waiters (id, organization_id) ON DELETE CASCADE;\r\n");
			executeSql(conn, "ALTER TABLE SplitJournal ADD CONSTRAINT FK_SplitJournal_NaturalPersons_waiter FOREIGN KEY (waiterperson_id, organization_id) REFERENCES NaturalPersons(id, organization_id) ON DELETE CASCADE;\r\n");
			executeSql(conn, "ALTER TABLE SplitJournal ADD CONSTRAINT FK_SplitJournal_NaturalPersons_masterwaiter FOREIGN KEY (masterwaiterperson_id, organization_id) REFERENCES NaturalPersons(id, organization_id) ON DELETE CASCADE;\r\n");
		}
		
		// These two columns are checked separately from creation. An existing SplitJournal built
		// without them also gains them, and a freshly created one gets them here too.
		if (!columnExists(conn, "SplitJournal", "targetname"))
		{
			String sql = "ALTER TABLE  SplitJournal ADD COLUMN targetname VARCHAR( 32 ) DEFAULT NULL;";
			executeSql(conn, sql);
		}
		
		if (!columnExists(conn, "SplitJournal", "allarticles"))
		{
			String sql = "ALTER TABLE  SplitJournal ADD COLUMN allarticles CHAR(1) DEFAULT 'N';";
			executeSql(conn, sql);
		}
	}
	
	private void max20150211(Organization organization, Connection conn)
	{
		if (!columnExists(conn, "Categories", "course_bon_id"))
		{
			String sql = "ALTER TABLE  Categories ADD COLUMN course_bon_id Integer( 11 ) DEFAULT NULL;";
			executeSql(conn, sql);
		}
		if (!columnExists(conn, "Categories", "vcourse_bon_id"))
		{
			String sql = "ALTER TABLE  Categories ADD COLUMN vcourse_bon_id Integer( 11 ) DEFAULT NULL;";
			executeSql(conn, sql);
		}
	}
	
	private void sg20150119(Organization organization, Connection conn)
	{
		// This drops the price column that DeltaRoutine010206.sg20150302 adds to PluNumbers,
		// together with any values held in it.
		if (columnExists(conn, "PluNumbers", "price"))
		{
			String sql = "ALTER TABLE  PluNumbers DROP COLUMN price;";
			executeSql(conn, sql);
		}
		
		if (!columnExists(conn, "PluNumbers", "alphacode"))
		{
			String sql = "ALTER TABLE  PluNumbers ADD COLUMN alphacode VARBINARY( 64 ) DEFAULT NULL;";
			executeSql(conn, sql);
			
			// This block runs only in the call that adds alphacode. The three statements share one
			// try whose exceptions are ignored. If creating the unique index fails, the delete and
			// the counter reset below are skipped.
			try
			{
				sql = "ALTER TABLE PluNumbers ADD UNIQUE UQ_PluNumbers_alphacode(alphacode, organization_id, list);";
				executeSql(conn, sql);
				// Every PLU list of every organization is removed except id 0.
				sql = "DELETE FROM PluLists WHERE id != 0;";
				executeSql(conn, sql);
				sql = "ALTER TABLE PluLists AUTO_INCREMENT = 1;";
				executeSql(conn, sql);
			}
			catch (Exception e) {}
		}
	}
	
	private void sg20141217(Organization organization, Connection conn)
	{
		Statement st = null;
		ResultSet rs = null;
		try
		{
			st = conn.createStatement();
			try
			{
				// The marker checks for the waiter provision percent field in section 200. If it
				// is missing, reportFinanceUpdate is called for this organization.
				rs = st.executeQuery("SELECT id, fields FROM Sections WHERE id = 200 AND organization_id = " + organization.getId() + " AND fields LIKE '%report.finance.provision,waiter.percent,FLOAT%';");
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
	
	private void sg20141216(Organization organization, Connection conn)
	{
		if (!columnExists(conn, "Waiters", "provision_percent"))
		{
			String sql = "ALTER TABLE  Waiters ADD COLUMN provision_percent BIGINT(20) NOT NULL DEFAULT 0;";
			executeSql(conn, sql);
		}
	}
	
	private void sg20141214(Organization organization, Connection conn)
	{
		if (!columnExists(conn, "FinanceTypes", "provisionable"))
		{
			String sql = "ALTER TABLE  FinanceTypes ADD COLUMN provisionable VARCHAR(1) NOT NULL DEFAULT 'Y';";
			executeSql(conn, sql);
		}
	}
	
	private void sg20141208(Organization organization, Connection conn)
	{
		if (!columnExists(conn, "TableDataArchive", "provision_free"))
		{
			String sql = "ALTER TABLE  TableDataArchive ADD COLUMN provision_free VARCHAR(1) NOT NULL DEFAULT 'N';";
			executeSql(conn, sql);
		}
	}
	
	private void sg20141127(Organization organization, Connection conn)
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
					// Null, empty, or already-updated parameter texts are skipped. A rerun
					// therefore does not add a second DD_DEFAULT_WAITER line.
					if(tmp != null && !"".equals(tmp) && !tmp.contains("DD_DEFAULT_WAITER"))
					{
						int id = rs.getInt(1);
					
						// keep escaped line breaks and quotes intact inside the SQL literal
						tmp = StringUtils.replace(tmp, "\\n", "\\\\n");
						tmp = StringUtils.replace(tmp, "'", "''");
						
						// getWaiter opens its own Statement, so this loop's ResultSet stays open.
						// It runs once per matching profile row and yields the same number for the
						// whole organization. A result of 0 leaves the row unchanged.
						int nr = getWaiter(organization, conn);
						if(nr != 0)
						{
							// Example: with waiter number 7, the literal gains
							// DD_DEFAULT_WAITER,NONE,7\\n, which is stored as
							// DD_DEFAULT_WAITER,NONE,7 followed by a literal backslash-n.
							tmp = tmp + "DD_DEFAULT_WAITER,NONE," + nr + "\\\\n";
								
							String sqlupdate = "Update OperationsProfiles set csvparameters = '" + tmp + "' where id = " + id + " AND organization_id = " + organization.getId() + ";";
							executeSql(conn, sqlupdate);
						}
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
	
	/**
	 * Returns the number from the first row among active waiters of the organization whose number
	 * is not 0. It returns 0 when there is no such waiter or when an SQLException is printed.
	 * Without ORDER BY, the database decides which qualifying waiter comes first.
	 */
	private int getWaiter(Organization organization, Connection conn)
	{
		Statement st = null;
		ResultSet rs = null;
		int waiter = 0;
		try
		{
			st = conn.createStatement();
			try
			{
				rs = st.executeQuery("SELECT number FROM Waiters WHERE is_active='Y' AND number != 0  AND organization_id = " + organization.getId() + ";");
				if (rs.first()) 
				{
					waiter = rs.getInt(1);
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
		
		return waiter;
	}
	
	private void sg20141118(Organization organization, Connection conn)
	{
		if (!columnExists(conn, "SalesArticles", "colour"))
		{
			String sql = "ALTER TABLE SalesArticles ADD COLUMN colour varchar(64) default 'NOTSET';";
			executeSql(conn, sql);
		}
		// The colour column is added to SalesArticles and removed from SalesArticlePrices. Values
		// held in the removed column are not copied over; articles start at 'NOTSET'.
		if (columnExists(conn, "SalesArticlePrices", "colour"))
		{
			String sql = "ALTER TABLE SalesArticlePrices DROP COLUMN colour;";
			executeSql(conn, sql);
		}
	}
	
	private void sg20141121(Organization organization, Connection conn)
	{
		if (!columnExists(conn, "MeccodeGroups", "colour"))
		{
			String sql = "ALTER TABLE MeccodeGroups ADD COLUMN colour varchar(64) default 'NOTSET';";
			executeSql(conn, sql);
		}
	}
	
	private void sg20141122(Organization organization, Connection conn)
	{
		if (!columnExists(conn, "Meccodes", "colour"))
		{
			String sql = "ALTER TABLE Meccodes ADD COLUMN colour varchar(64) default 'NOTSET';";
			executeSql(conn, sql);
		}
	}
	
	private void sg20141119(Organization organization, Connection conn)
	{
		if (!columnExists(conn, "SalesArticlePrices", "rabatt_able"))
		{
			String sql = "ALTER TABLE SalesArticlePrices ADD COLUMN rabatt_able CHAR(1) default 'Y';";
			executeSql(conn, sql);
		}
	}
}

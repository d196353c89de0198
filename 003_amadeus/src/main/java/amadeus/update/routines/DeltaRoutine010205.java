/*
 * Schema and data delta for version 01.02.05, exposed as a single shared DeltaRoutine. doUpdate
 * runs three steps for one organization and leaves the connection-only doUpdateAmadeus empty. The
 * steps add two course-bon columns, drop two unique name indexes, and refresh finance report
 * section 200. Each step first checks whether its change is already present.
 */
package amadeus.update.routines;

import amadeus.common.Organization;
import amadeus.update.AbstractDeltaRoutine;
import amadeus.update.DeltaRoutine;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DeltaRoutine010205 extends AbstractDeltaRoutine implements
		DeltaRoutine 
{ 
	/**
	 * Built once when the class loads. The private constructor leaves getInstance as the only way
	 * to reach it.
	 */
	private static  DeltaRoutine instance = new DeltaRoutine010205();

	private DeltaRoutine010205() 
	{
	}
	
	public static  DeltaRoutine getInstance() 
	{
		return instance;
	}
	
	public String getVersion()
	{
		return "01.02.05";
	}

	protected void doUpdateAmadeus( Connection conn )
	{
	}

	protected void doUpdate( Organization organization, Connection conn )
	{
		sg20140828(organization, conn);
		sg20140909(organization, conn);
		sg20140910(organization, conn);
	}
	
	@SuppressWarnings("unused")
	private void sg20140929(Organization organization, Connection conn)
	{
		if (!foreignkeyExists(conn, "TableHeaders", "FK_TableHeaders_Reservations2"))
		{
			executeSql(conn, "ALTER TABLE TableHeaders ADD CONSTRAINT FK_TableHeaders_Reservations2 FOREIGN KEY (reservation_id, organization_id) " +
					"REFERENCES Reservations (id, organization_id);");
		}
	}
	
	private void sg20140910(Organization organization, Connection conn)
	{
		Statement st = null;
		ResultSet rs = null;
		try
		{
			st = conn.createStatement();
			try
			{
				// Matches only section 200 of this organization whose fields text contains the
				// marker. No row means the marker is absent, and the organization id is handed to
				// reportFinanceUpdate.
				rs = st.executeQuery("SELECT id, fields FROM Sections WHERE id = 200 AND organization_id = " + organization.getId() + " AND fields LIKE '%eport.finance.bills.financecategory,bill.number%';");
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
	
	private void sg20140909(Organization organization, Connection conn)
	{
		// Each drop has its own try, so a failure on Debitors is printed and NaturalPersons is
		// still checked and processed.
		if (indexExists(conn, "Debitors", "UQ_Debitors_name"))
		{
			String sql = "ALTER TABLE Debitors DROP INDEX UQ_Debitors_name;";
			try
			{
				executeSql(conn, sql);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		if (indexExists(conn, "NaturalPersons", "UQ_NaturalPersons_name"))
		{
			String sql = "ALTER TABLE NaturalPersons DROP INDEX UQ_NaturalPersons_name;";
			try
			{
				executeSql(conn, sql);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private void sg20140828(Organization organization, Connection conn)
	{
		if(!columnExists(conn, "SalesArticlePrices", "course_bon_id"))
			executeSql(conn, "ALTER TABLE  SalesArticlePrices ADD  course_bon_id INT NULL AFTER bon5_id;");
		if(!columnExists(conn, "SalesArticlePrices", "vcourse_bon_id"))
			executeSql(conn, "ALTER TABLE  SalesArticlePrices ADD  vcourse_bon_id INT NULL AFTER vbon5_id;");
	}

}

package amadeus.biz.session;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.insika.impl.InsikaImpl;
import amadeus.branch.rksv.impl.RKSVImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.impl.MasterDataManagerImpl;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.commons.lang.StringUtils;

public class WebSession
       extends AbstractWebSessionHandler
    implements WebSessionLocal, WebSessionRemote
{

    @Override
    public String initiateInsikaExport(String dateFrom, String dateUntil)
    {
    	// Tracks whether nothing has been written yet; it decides both where the header goes and
    	// whether a trailer is needed.
    	Boolean writeXxmlHeader = true;
        PrintWriter writer = null;
        ApplicationContext appctx = null;
        try
        {	
        	appctx = getApplicationContext();
        	if(!MasterDataManagerImpl.getInstance().getINSIKAactive(appctx))
        		return "initiateInsikaExport(): Insika is not active";

	    	
			// "hh" is the 12-hour clock without an AM/PM marker, so exports an exact twelve hours
			// apart get the same file name.
			SimpleDateFormat fileNameDateTimeFormat = new SimpleDateFormat("yyyyMMdd_hhmmss");
	  	  
	        // Build path of the new export file.
	        String insikaExportPathName = InsikaImpl.getInstance().getPropertyInsikaExportDirectory()+ "/InsikaExport_" + fileNameDateTimeFormat.format(new Date()) + ".xml";    
	        
	        // Prepare dateFrom and dateUntil for DB-Query.
	        SimpleDateFormat dbformat = new SimpleDateFormat("yyyy-MM-dd");	        
	        SimpleDateFormat uiformat = new SimpleDateFormat("dd.MM.yyyy");
	        
	        // query existent ZNumbers.
	        List<List<Object>> zcounts = appctx.getPersistencySession()
				    .executeJdbcQueryArray("SELECT DISTINCT(zcount) FROM TableHeaderArchive WHERE organization_id = "+appctx.getOrganizationId()
										  	+" AND bookdate >= '"+(StringUtils.trimToNull(dateFrom)!=null? dbformat.format(uiformat.parse(dateFrom)):dbformat.format(new Date()))+ "'"
										  	+" AND bookdate <= '"+(StringUtils.trimToNull(dateUntil)!=null? dbformat.format(uiformat.parse(dateUntil)):dbformat.format(new Date()))+"';");
	        
	         // The file is created before any data is found, so a range without zCounts still
	         // leaves an empty file behind.
	         writer = new PrintWriter(insikaExportPathName, "ISO-8859-1");
	         
	         // process zCounts...
	         if(zcounts != null && zcounts.size()>0)
	         {
	        	 for(List<Object> zcount : zcounts)
	        	 {
					// Get the close-business report that ended this zCount...
	        		List<List<Object>> closebusiness = appctx.getPersistencySession()
											              .executeJdbcQueryArray("SELECT closebusinesslog.insikadata FROM closebusinesslog"
					                        					  	+" WHERE closebusinesslog.organization_id = "+appctx.getOrganizationId()
		      												  	+" AND closebusinesslog.insikadata is not null"
		      												  	+" AND closebusinesslog.new_zcount = "+(((Integer)zcount.get(0))+1)+" ;");
		        	  	if(closebusiness != null && closebusiness.size() > 0)
		        	  	{	        	  	
								String rvString = writeInsikaData("Report", appctx, writeXxmlHeader, writer, closebusiness);
								if(!rvString.equals(""))
									return rvString;	
								// Only the first block written may carry the XML header; once
								// anything has been written the flag stays false for the rest of
								// the file.
								writeXxmlHeader = false;
		        	  	}
						// Get all transactions for the zCount...
					    List<List<Object>> matches = appctx.getPersistencySession().executeJdbcQueryArray("SELECT tableheaderarchive.insikadata, tableheaderarchive.tableheaderarchive_id FROM TableHeaderArchive WHERE tableheaderarchive.organization_id = "+appctx.getOrganizationId()+" AND tableheaderarchive.insikadata is not null AND tableheaderarchive.zcount = "+zcount.get(0)+";");
					    if(matches != null && matches.size() > 0)
					    {
							String rvString = writeInsikaData("Transaction", appctx, writeXxmlHeader, writer, matches);
							if(!rvString.equals(""))
								return rvString;		
							writeXxmlHeader = false;
					    }
	        	 }
	        	 // A false flag means at least one header-bearing block was written, so the
	        	 // trailer is only appended when the file has content; an empty range yields an
	        	 // empty file and still returns "okay".
	        	 if(!writeXxmlHeader)
	        	 {
	        		 String xmlTrailer = InsikaImpl.getInstance().getInsikaExportXmlTrailer(); 
	        		 if(xmlTrailer == null) { return "initiateInsikaExport(): xmlTrailer is null"; }
	        		 writer.print(xmlTrailer);
	        	 }
	         }
        } 
        catch(Exception exc)
        {
            // Every failure is reported through the returned string instead of being thrown; only
            // "okay" means success.
            exc.printStackTrace();
            return exc.getMessage();
        }
        finally
        {    
        	// The context is closed before the writer, so whatever writer.close() flushes no
        	// longer needs the context.
        	if(appctx != null)
	            ApplicationController.getInstance().closeApplicationContext(appctx);   
        	if(writer != null)
        		writer.close();
        }
        return "okay";
    }
    
    /**
     * Returns "" on success or an error text; nothing is written unless the whole block was built,
     * so a missing header leaves the file untouched.
     */
    private String writeInsikaData(String type, ApplicationContext appctx, Boolean writeXxmlHeader, PrintWriter writer, List<List<Object>> insikaData)
    {
    	StringBuffer buf = new StringBuffer();
    	if(writeXxmlHeader)
    	{
	        String xmlHeader = InsikaImpl.getInstance().getInsikaExportXmlHeader();
	        if(xmlHeader == null) { return "writeInsikaData(): xmlHeader is null"; }
	        buf.append(xmlHeader);
    	}
        for(List<Object> match : insikaData)
        {
        	// Rows whose data came back as null or as the literal "(NULL)" are skipped instead of
        	// being exported.
        	if(match.get(0)==null || "(NULL)".equals(match.get(0)))
        		continue;
        	if("Report".equals(type))
        	{
    			buf.append(match.get(0));
        	}
        	else
        	{
        		// Transaction rows carry the archive id in column 1, which is expected to be a
        		// Long.
        		buf.append(InsikaImpl.getInstance().exportInsikaTransaction(appctx, ((Long)match.get(1)).longValue()));
        	}
        }
        if(writer != null)
        {
        	writer.print(buf.toString());
        	return "";
        }
        else
        	return "writeInsikaData(): writer is null)";
    }

    
    @Override
    public String initiateRksvExport(String dateFrom, String dateUntil)
    {
    	ApplicationContext appctx = null;
        try
        {	
        	appctx = getApplicationContext();
        	if(!MasterDataManagerImpl.getInstance().getRKSVactive(appctx))
        		return "initiateRksvExport(): RKSV is not active";
        	
            RKSVImpl.getInstance().initRKSV(appctx);
            
	    	// The start date given by the caller is always replaced, so the export covers
	    	// everything from this fixed date to dateUntil.
	    	dateFrom = "01.01.2000";
	  	  
	        // Build path of the export file.
	        String rksvExportPathName = RKSVImpl.getInstance().getPropertyRksvExportDirectory()+ "/dep-export-from-Amadeus.json";    
	        
			// Receipts are collected across all zCounts in zCount order, and within each zCount in
			// rksvbillnumber order, and are handed over as one list.
			List<String> receiptsInJWSCompactRepresentation = new ArrayList<>();
	        // Prepare dateFrom and dateUntil for DB-Query.
	        SimpleDateFormat dbformat = new SimpleDateFormat("yyyy-MM-dd");	        
	        SimpleDateFormat uiformat = new SimpleDateFormat("dd.MM.yyyy");
	        
        	// query existent ZNumbers.
	        List<List<Object>> zcounts = appctx.getPersistencySession()
				.executeJdbcQueryArray("SELECT DISTINCT(zcount) FROM TableHeaderArchive WHERE organization_id = "+appctx.getOrganizationId()
										+" AND bookdate >= '"+(StringUtils.trimToNull(dateFrom)!=null? dbformat.format(uiformat.parse(dateFrom)):dbformat.format(new Date()))+ "'"
										+" AND bookdate <= '"+(StringUtils.trimToNull(dateUntil)!=null? dbformat.format(uiformat.parse(dateUntil)):dbformat.format(new Date()))+"';");  
	        	        
	         // process zCounts...
	         if(zcounts != null && zcounts.size()>0)
	         {
	        	 for(List<Object> zcount : zcounts)
	        	 {
	        	  // Get all transactions for the zCount, ordered by RECEIPT NUMBER
						List<List<Object>> matches = appctx.getPersistencySession().executeJdbcQueryArray("SELECT tableheaderarchive.rksvdata FROM TableHeaderArchive WHERE tableheaderarchive.organization_id = "+appctx.getOrganizationId()+" AND tableheaderarchive.rksvdata is not null AND tableheaderarchive.zcount = "+zcount.get(0)+" ORDER BY rksvbillnumber ASC;");
							if(matches != null && matches.size() > 0) {
						    	for(int i=0; i < matches.size(); i++) {
						    		receiptsInJWSCompactRepresentation.add((String)matches.get(i).get(0));        		
						    	}
						    }
	        	 }
        	 
	         }
	         // Runs even when no zCount matched, so an export with an empty receipt list is still
	         // written.
	         RKSVImpl.getInstance().exportDEP(rksvExportPathName, receiptsInJWSCompactRepresentation);
        } 
        catch(Exception exc)
        {
            exc.printStackTrace();
            return exc.getMessage();
        }
        finally
        {    
        	if(appctx != null)
	            ApplicationController.getInstance().closeApplicationContext(appctx);   
        }
        // The message reports only the end date, since the start date was overridden.
        return "\nRKSV_Export_erfolgreich\nAber_von_STARTBELEG_bis_"+dateUntil;
    }
}

/*
 * Handles two bon-copy print functions for the table that is open in the session. One reprints the
 * printed rows whose comma-separated bon number list contains a given system document number. The
 * other reprints all rows of a chosen event number. Each public method first checks the session,
 * and when the command has no p1 parameter it answers with a dialog section instead of printing.
 * Private helpers build SQL over TableData and DocumentRunningNumbers, limited to the context's
 * organization, and the matched rows go to PrintThread.printBonCopy. Every outcome is returned as
 * a one-element Result array whose params start with the function number and then "okay" or
 * "syntax".
 */
package amadeus.biz.interpreter.impl.functions;

import amadeus.biz.command.Command;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.dao.TableDataDao;
import amadeus.branch.booking.impl.PrintThread;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.FunctionBuilder;
import amadeus.jaxb.model.Section;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class BonCopyHandler {
    
    /**
     * Created eagerly when the class loads. The class holds no other state, so this shared
     * instance keeps no data between calls.
     */
    private static BonCopyHandler instance = new BonCopyHandler();
    
    private BonCopyHandler() {
    }
    
    public static BonCopyHandler getInstance() {
        return instance;
    }

    /**
     * Returns the distinct event numbers of this table's rows that are marked printed and have a
     * bon number list, for the current organization. A null query result gives an empty list. The
     * first column is cast to Integer, so the driver must deliver it as that type.
     */
    private List<Integer> getEventNumbersPrinted(ApplicationContext appctx, TableHeader table) {
        StringBuilder sql = new StringBuilder();
        List<Integer> ret = new ArrayList<Integer>();
        sql.append("SELECT DISTINCT event_number");
        sql.append(" FROM TableData ");
        sql.append(" WHERE tableheader_id = "+table.getId());
        sql.append(" AND printed = 'Y'");
        sql.append(" AND bon_numbers IS NOT NULL");
        sql.append(" AND organization_id = "+ appctx.getOrganizationId());
        List<List<Object>> result=appctx.getPersistencySession().executeJdbcQueryArray(sql.toString());
        if (result!=null) {
            for (int i=0;i<result.size();i++) {
                int eventnr = ((Integer)result.get(i).get(0)).intValue();
                ret.add(new Integer(eventnr));
            }
        }
        return ret;        
    }

    /**
     * Looks up the document_id for a system document number within the organization. If several
     * rows match, the loop keeps the last one. It returns -1 when no row matches or the query
     * returns null.
     */
    private int getdocumentNumber(ApplicationContext appctx, int sysdocnr) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT document_id");
        sql.append(" FROM DocumentRunningNumbers ");
        sql.append(" WHERE system_number = "+ sysdocnr);
        sql.append(" AND organization_id = "+ appctx.getOrganizationId());
        List<List<Object>> result=appctx.getPersistencySession().executeJdbcQueryArray(sql.toString());
        int docid=-1;
        
        if (result!=null) {
            for (int i=0;i<result.size();i++) {
                docid = ((Integer)result.get(i).get(0)).intValue();
            }
        }
        if (docid==-1) 
            return docid;
        
        return docid;        
    }
    
    /**
     * Collects the printed rows of the table whose bon_numbers list holds systemnumber as a whole
     * entry. The SQL LIKE narrows the candidates, each one is loaded in full through TableDataDao,
     * and its list is split on commas and compared exactly. Example: for 12 with bon_numbers
     * "112,12", the LIKE matches, the split gives "112" and "12", and the row is added once. A
     * list "12,12" would add the same row twice.
     */
    private List<TableData> getBonNumbersPrinted(ApplicationContext appctx, TableHeader table, int systemnumber) {
        StringBuilder sql = new StringBuilder();
        List<TableData> ret = new ArrayList<TableData>();
        sql.append("SELECT id");
        sql.append(" FROM TableData ");
        sql.append(" WHERE tableheader_id = "+table.getId());
        sql.append(" AND printed = 'Y'");
        sql.append(" AND bon_numbers IS NOT NULL");
        sql.append(" AND bon_numbers  LIKE  '%"+systemnumber+"%'");
        sql.append(" AND organization_id = "+ appctx.getOrganizationId());
        List<List<Object>> result=appctx.getPersistencySession().executeJdbcQueryArray(sql.toString());
        if (result!=null) {
            for (int i=0;i<result.size();i++) {
                // The id column is read as Long here, while event_number in the helper above is
                // read as Integer.
                long tabledataid = ((Long)result.get(i).get(0)).longValue();
                TableData data = TableDataDao.getInstance().read(appctx, tabledataid);
                String [] bonnrs = StringUtils.split(data.getBonNumbers(), ",");
                // the LIKE filter also matches partial numbers, so compare exactly
                for (String bonnr : bonnrs) {
                    if (bonnr.equals(""+systemnumber))
                        ret.add(data);
                }
            }
        }
        return ret;        
    }

    
    /**
     * Reprints bons for one system document number given as p1. Without p1 it returns a dialog
     * with a single input entry, and this happens before the table check, so the dialog opens even
     * when no table is open. With p1 it needs an open table, a parseable integer, a known document
     * id and at least one matching row. Otherwise it answers with a fail or info result and prints
     * nothing.
     */
    public Result[] bonCopySystemDocNumber(ApplicationContext appctx, Command command, String functNbr) {
        AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
        if (session ==null) {
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
            result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
            result.setParams(new Object[]{functNbr, "syntax"});           
            return new Result[]{result};
        }
        if (command.getParams().get("p1") == null) { // just open DIalog
            Section functionListDetails = ConvenienceObjectFactory.INSTANCE.createSection();
            // The entry's function number is functNbr followed by " #INPUT#"; for example,
            // functNbr "A" gives "A #INPUT#".
            FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(functNbr+" #INPUT#").functionName("Dokumentnummer eingeben").withAction();
            Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNC_DOCUMENTS_LISTED.toString());
            result.setAmadeusMessage(CodeDefinition.FUNC_DOCUMENTS_LISTED.getLongText(appctx.getLocale(), functNbr));
            result.setParams(new Object[]{functNbr, "okay", functionListDetails});
            return new Result[] { result};            
        }
        if (session.getTable()==null) {
            SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_REQUIRED.toString());
            sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_REQUIRED.getLongText(appctx.getLocale()));
            sr.setParams(new Object[]{functNbr, "syntax"});
            return new Result[]{sr};            
        }
        TableHeader table = session.getTable(); 
        int sysdocnr;
        try {
            // A non-numeric p1, including an empty string, throws NumberFormatException and yields
            // an INVALID_INPUT fail result.
            sysdocnr = new Integer((String)command.getParams().get("p1")).intValue();    
        } catch (java.lang.NumberFormatException e) { 
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
            result.setParams(new Object[]{functNbr, "syntax"});
            return new Result[]{result}; 
        }
        int docid = getdocumentNumber(appctx, sysdocnr);
        List<TableData> eventdata = getBonNumbersPrinted(appctx,table, sysdocnr);
        // A missing document id or an empty match list returns an INFO/SUCCESS result with the
        // no-business code rather than a failure. Both lookups have already run when this check is
        // made.
        if (docid==-1 || eventdata == null || eventdata.size()== 0) {
            Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());//fehler
            result.setAmadeusCode(CodeDefinition.FUNC_NO_BUSINESS_FOUND.toString());
            result.setAmadeusMessage(CodeDefinition.FUNC_NO_BUSINESS_FOUND.getLongText(appctx.getLocale(), functNbr));
            result.setParams(new Object[]{functNbr, "okay"});    
            return new Result[]{result}; 
        }
        // The matched rows and the resolved document id go to the printer together in one call.
        new PrintThread().printBonCopy(appctx, session, table,  eventdata.toArray(new TableData[eventdata.size()]), docid);
        Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
        result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
        result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
        result.setParams(new Object[]{functNbr, "okay"});
        return new Result[] { result};            
   }

    /**
     * Reprints all rows of one event number of the open table. Unlike the method above, this one
     * checks the table before p1, because the dialog itself is built from the table's printed
     * event numbers.
     */
    public Result[] bonCopiesFunctions(ApplicationContext appctx, Command command, String functNbr) {
        AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
        if (session ==null) {
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
            result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
            result.setParams(new Object[]{functNbr, "syntax"});           
            return new Result[]{result};
        }
        if (session.getTable()==null) {
            SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_REQUIRED.toString());
            sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_REQUIRED.getLongText(appctx.getLocale()));
            sr.setParams(new Object[]{functNbr, "syntax"});
            return new Result[]{sr};            
        }
        TableHeader table = session.getTable(); 
        if (command.getParams().get("p1") == null) { // just open DIalog
            
            
            Section functionListDetails = ConvenienceObjectFactory.INSTANCE.createSection();
            
            List<Integer> eventNumbers =getEventNumbersPrinted(appctx,table);
            // Each printed event becomes one entry, labelled with its number, whose function
            // number is functNbr, a space and the number. For example, functNbr "A" and event 7
            // give "A 7", labelled "7". If there are no printed events, the section is empty and
            // is still returned as success.
            for (int eventnr : eventNumbers) {
                FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(functNbr+" "+eventnr).functionName(String.valueOf(eventnr)).withAction();    
            }
            Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
            result.setParams(new Object[]{functNbr, "okay", functionListDetails});
            return new Result[] { result};            
        }
        
        int eventnr;
        try {
            eventnr = new Integer((String)command.getParams().get("p1")).intValue();    
        } catch (java.lang.NumberFormatException e) { 
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
            result.setParams(new Object[]{functNbr, "syntax"});
            return new Result[]{result}; 
        }
                 
        // The event's rows come from table.getDataFromDB, not from the bon number filter. The
        // document number passed is -1, the same value getdocumentNumber returns when none is
        // found. The event number is not checked against the printed list here.
        TableData[] eventdata = table.getDataFromDB(appctx, eventnr);
        new PrintThread().printBonCopy(appctx, session, table,  eventdata, -1);
        Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
        result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
        result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
        result.setParams(new Object[]{functNbr, "okay"});
        return new Result[] { result};            
   }
    

}

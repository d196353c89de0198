/*
 * Sets the VAT of every sales line on the session's open table to the article's first or second
 * VAT rate, chosen by the "p1" command parameter. setVat4Table checks the session, waiter and
 * table, refuses tables with a document number or without lines, and without "p1" only returns the
 * two choices. For a valid choice it looks up each line's price, and for lines that reference a
 * main line also the main line's price, then passes both VATs to changeVat. changeVat writes the
 * chosen VAT to the TableData row with a JDBC update and records the change through
 * ChangeVatJournalManager.
 */
package amadeus.biz.interpreter.impl.functions;

import amadeus.biz.command.Command;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.Waiter;
import amadeus.branch.article.SalesArticlePrice;
import amadeus.branch.article.Vat;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.impl.ChangeVatJournalManager;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.FunctionBuilder;
import amadeus.jaxb.model.Section;

/**
 * Single eagerly created instance reached through getInstance; the class holds no state of its
 * own.
 */
public class VatChangeHandler {
    private static VatChangeHandler instance = new VatChangeHandler();

    private VatChangeHandler() {
    }

    public static VatChangeHandler getInstance() {
        return instance;
    }


    /**
     * Returns one Result. Failures carry functNbr and "syntax", success carries "okay" and, in
     * listing mode, the choice section.
     */
    public Result[] setVat4Table(ApplicationContext appctx, Command command, String functNbr) {
        AmadeusSession as = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
        if (as == null) {
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
            result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
            result.setParams(new Object[]{functNbr, "syntax"});
            return new Result[]{result};
        }
        if (as.getWaiter() == null) {
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
            result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
            result.setParams(new Object[]{functNbr, "syntax"});
            return new Result[]{result};
        }
        if (as.getTable() == null) {
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_INVALID_TABLE.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_INVALID_TABLE.getLongText(appctx.getLocale()));
            result.setParams(new Object[]{functNbr, "syntax"});
            return new Result[]{result};
        }
        // The lines are loaded before the document-number check, so a table that already has a
        // document number is refused even if it has lines.
        TableHeader table = as.getTable();
        TableData[] datas = table.getData(appctx);
        // A document number above 0 ends the call with the VATCHANGE_NOARITCLES code, the same
        // code used when the table has no lines.
        if (table != null && table.getDocumentNumber() >0) {
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.VATCHANGE_NOARITCLES.toString());
            result.setAmadeusMessage(CodeDefinition.VATCHANGE_NOARITCLES.getLongText(appctx.getLocale()));
            result.setParams(new Object[]{functNbr, "syntax"});
            return new Result[]{result};
        }
        
		if (datas == null || datas.length == 0) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.VATCHANGE_NOARITCLES.toString());
			result.setAmadeusMessage(CodeDefinition.VATCHANGE_NOARITCLES.getLongText(appctx.getLocale()));
			result.setParams(new Object[]{functNbr, "syntax"});
			return new Result[]{result};			
		}
        // Without "p1" two choices are listed; entry i has number functNbr + " " + i and name
        // "Steuersatz " + i, e.g. functNbr "40" gives "40 1" and "40 2".
        if (command.getParams().get("p1") == null) {
			Section functionListDetails = ConvenienceObjectFactory.INSTANCE.createSection();
            for (int i=1; i<3;i++) {
                FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
                        .functionNumber(functNbr + " " + i)
                        .functionName("Steuersatz " + i)
                        .withAction();
            }
            
			if(null == functionListDetails) {
				Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.VATCHANGE_NOVATS.toString());
				result.setAmadeusMessage(CodeDefinition.VATCHANGE_NOVATS.getLongText(appctx.getLocale()));
				result.setParams(new Object[]{functNbr, "syntax"});
				return new Result[]{result};
			}
			Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), new Object[]{functNbr}));
			result.setParams(new Object[]{functNbr, "okay", functionListDetails});

			return new Result[]{result};
        }

        // "p1" is trimmed and parsed; if parsing fails vatnumber stays null, which the range check
        // below treats as invalid.
        Integer vatnumber = null;
        try {
        	vatnumber = new Integer(command.getParams().get("p1").toString().trim()).intValue();
        }
        catch(NumberFormatException e) {            
        }
        
        // Only 1 and 2 are accepted, e.g. "0", "3" or "abc" all end with VATCHANGE_NOVATS.
        if ((null == vatnumber)
        	|| (vatnumber.intValue() <= 0)
        	|| (vatnumber.intValue() > 2)
        ) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.VATCHANGE_NOVATS.toString());
			result.setAmadeusMessage(CodeDefinition.VATCHANGE_NOVATS.getLongText(appctx.getLocale()));
			result.setParams(new Object[]{functNbr, "syntax"});
			return new Result[]{result};        	
        }
        boolean changed = false;
        SalesArticlePrice mainprice = null;
        for (TableData td: datas) {
            // Lines without an article, with article number 0, or whose finance type is not sales
            // are left unchanged.
            if (td.getArticle() != null && td.getArticle().getNumber() != 0) {
                if (td.getFinanceType().isSales()) {            
                    // mainprice is reset for each line so that a previous line's main price is
                    // never used for a line without a reference.
                    mainprice = null;
                    // Prices are looked up for the menu card and situation of the line being
                    // changed; the main line's price below uses the same menu card and situation,
                    // not those of the main line.
                    SalesArticlePrice price = td.getArticle().getPrice(td.getMenuCard().getId(), td.getSituation().getId());
                    if (td.getReferenceId() != null) {
                        TableData mainarticle = table.getData(td.getReferenceId().longValue());
                        mainprice = mainarticle.getArticle().getPrice(td.getMenuCard().getId(), td.getSituation().getId());
                    }
                	// Rate 1 is applied when either the line's own price or its main line's price
                	// exists. Rate 2 needs the line's own price. In any other case the loop stops
                	// and the call returns VATCHANGE_NOVATS.
                	if ((price != null || mainprice != null) && (vatnumber.intValue() == 1)) {
                        changed = true;
                		changeVat(appctx,td, (price == null) ? null : price.getVat1(), as.getWaiter(), as.getMasterWaiter(), (mainprice == null) ? null : mainprice.getVat1());            
                	}
                	else if(price != null && vatnumber.intValue() == 2) {
                		changed = true;
                		changeVat(appctx,td, (price == null) ? null : price.getVat2(), as.getWaiter(), as.getMasterWaiter(), (mainprice == null) ? null : mainprice.getVat2());                        
                	}
                	else{
						Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
						result.setAmadeusCode(CodeDefinition.VATCHANGE_NOVATS.toString());
						result.setAmadeusMessage(CodeDefinition.VATCHANGE_NOVATS.getLongText(appctx.getLocale()));
						result.setParams(new Object[]{functNbr, "syntax"});
						return new Result[]{result};                		                		
                	}
                }
            }
            
        }
        
        
        Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
        result.setAmadeusCode(CodeDefinition.VATCHANGEOK.toString());
        result.setAmadeusMessage(CodeDefinition.VATCHANGEOK.getLongText(appctx.getLocale()));
        result.setParams(new Object[]{functNbr, "okay"});
        return new Result[]{result};
    }

    /**
     * Picks the VAT to write: the target VAT if it is set with a non-zero id, otherwise the main
     * article's VAT. E.g. target null and main id 7 writes 7. Target id 0 with main null, or main
     * id 0, writes nothing.
     */
    private void changeVat(ApplicationContext appctx, TableData td, Vat targetVat, Waiter waiter,
			Waiter masterWaiter, Vat mainVat) {
    	// falls back to the main article's VAT when the article has no own VAT
    	if(  (targetVat!=null && targetVat.getId()!=0) || mainVat == null) {
	        // Reached when mainVat is null; an unset target or one with id 0 ends the method with
	        // no update and no journal entry.
	        if(targetVat == null || targetVat.getId()==0) {
	        	return;
	        }
	    	appctx.getPersistencySession().executeJdbcCommand("UPDATE TableData SET vat_id = " +
	    			targetVat.getId() +
	                " WHERE organization_id = " + appctx.getOrganizationId() +
	                " AND id = " + td.getId() +
	                ";\r\n");
    	}
    	else {
    		// A main VAT with id 0 also ends the method without writing or journaling, so a
    		// journal entry is only made after an update has run.
    		if(mainVat.getId()==0) {
    			return;
    		}
    	// The row is selected by organization id and line id, the same way as in the target-VAT
    	// branch.
    	appctx.getPersistencySession().executeJdbcCommand("UPDATE TableData SET vat_id = " +
    			mainVat.getId() +
                " WHERE organization_id = " + appctx.getOrganizationId() +
                " AND id = " + td.getId() +
                ";\r\n");
    	}

        // The journal receives the VAT written above, and td.getVat() as the old value from the
        // in-memory line, which the JDBC update above does not change.
        ChangeVatJournalManager.getInstance().insert(appctx, td.getVat(), (targetVat != null && targetVat.getId() != 0) ? targetVat : mainVat, td, waiter, masterWaiter);
	}

}

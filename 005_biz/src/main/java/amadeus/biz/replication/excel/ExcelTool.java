/*
 * Converts replication master data between binary Excel workbooks (the Apache POI HSSF format) and
 * a map from a fixed set of sheet keys to lists of rows, each row a list of cell values. fromExcel
 * finds each key's sheet under any of its names in acceptedSheetNames and reads it through
 * copyDataFromSheet and getValue. toExcel writes one sheet per key through copyDataToSheet, naming
 * it by locale and starting with a header row. List positions 4 and 5 of a row are dropped on
 * export and refilled with null on import, so both directions keep the same row layout. The two
 * nested stream classes adapt a String to InputStream and OutputStream.
 */
package amadeus.biz.replication.excel;

import amadeus.common.BusinessService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public final class ExcelTool implements BusinessService {

    private static final ExcelTool INSTANCE = new ExcelTool();

    private ExcelTool() {
        // Singleton-Konstruktor
    }

    public static ExcelTool getInstance() {
        return INSTANCE;
    }
	
    /**
     * Reads the seven known sheets into the map under their keys. A sheet missing from the
     * workbook gives an empty list, not an absent key. Any exception, such as bytes that are not
     * an Excel workbook, is printed and the whole result becomes null.
     */
    public Map<String, List<List<Object>>> fromExcel(byte[] xls) {
    	try {
	    	Map<String, List<List<Object>>> objects = new HashMap<String, List<List<Object>>>();
	    	POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(xls));
	    	HSSFWorkbook wb = new HSSFWorkbook(fs);
	    	
			objects.put("mecgroups", copyDataFromSheet(wb, "mecgroups"));
			objects.put("meccodes", copyDataFromSheet(wb, "meccodes"));
			objects.put("grosscategories", copyDataFromSheet(wb, "grosscategories"));
			objects.put("categories", copyDataFromSheet(wb, "categories"));
			objects.put("detailcategories", copyDataFromSheet(wb, "detailcategories"));
			objects.put("virtualdocuments", copyDataFromSheet(wb, "virtualdocuments"));
			objects.put("articles", copyDataFromSheet(wb, "articles"));
			
			return objects;
    	} catch (Exception exc) {
    		exc.printStackTrace();
    		
    		return null;
    	}
    }

    /**
     * Maps each sheet key to its accepted names: the key itself, an English label at index 1 and a
     * German label at index 2. Reading tries all three in that order, while writing picks index 1
     * or 2 by locale.
     */
    private static Map<String, String[]> acceptedSheetNames = new HashMap<String, String[]>();
    static {
    	acceptedSheetNames.put("mecgroups", new String[] { "mecgroups", "Mec-Groups", "Mec-Gruppen" });
    	acceptedSheetNames.put("meccodes", new String[] { "meccodes", "Mec-Codes", "Mec-Codes" });
    	acceptedSheetNames.put("grosscategories", new String[] { "grosscategories", "Gross-Categories", "Hauptsparten" });
    	acceptedSheetNames.put("categories", new String[] { "categories", "Categories", "Sparten" });
    	acceptedSheetNames.put("detailcategories", new String[] { "detailcategories", "Detail-Categories", "Feinsparten" });
    	acceptedSheetNames.put("virtualdocuments", new String[] { "virtualdocuments", "Virtual-Documents", "Betriebsbelege" });
    	acceptedSheetNames.put("articles", new String[] { "articles", "Articles", "Artikel" });
    }
    
    private List<List<Object>> copyDataFromSheet(HSSFWorkbook wb, String sheetName) {
    	List<List<Object>> items = new ArrayList<List<Object>>();
    	
    	HSSFSheet sheet = null;
    	// An unknown key leaves sheet null, so it also yields an empty list.
    	if (acceptedSheetNames.get(sheetName) != null) {
    		for (String name : acceptedSheetNames.get(sheetName)) {
    			sheet = wb.getSheet(name);
    			if (sheet != null) {
    				break; // Bei dem ersten gefundenen Namen eines sheets abbrechen...
    			}
    		}
    	}
    	
    	if (sheet == null) {
    		return items;
    	}

    	
    	HSSFRow row = sheet.getRow(sheet.getFirstRowNum());

    	// A row gap inside the sheet gives getRow null here, an emptied row one without cells;
    	// such rows are skipped.
    	for (int i = sheet.getFirstRowNum(); i <= sheet.getLastRowNum(); i++) {
    		row = sheet.getRow(i);
    		if (row == null || row.getFirstCellNum() < 0) {
    			continue;
    		}
    		// The header row is read like any other row, so the first list of a sheet written by
    		// toExcel holds the header texts.
    		List<Object> obj = new ArrayList<Object>();
    		items.add(obj);
    		
    		for (short idx = row.getFirstCellNum(); idx <= row.getLastCellNum(); idx++) {
    			// Two nulls go in before cell 4 to restore the positions 4 and 5 that
    			// copyDataToSheet skips; cells 0..4 holding a,b,c,d,g give a,b,c,d,null,null,g.
    			// The check uses the absolute cell index, so a row whose first cell lies beyond 4
    			// gets no nulls here.
    			if (idx == 4) {
    				obj.add(null);
    				obj.add(null);
    			}
    			obj.add(getValue(row.getCell(idx)));
    		}
    		
    		// check last cell number
    		if (row.getLastCellNum() - row.getFirstCellNum() < 4) {
    			obj.add(null);
    			obj.add(null);
    		}
    	}
    	
    	return items;
    }
    
    /**
     * Booleans come back as Boolean, numeric cells (dates included) as Double and text as String.
     * Blank, formula and error cells, like a missing cell, give null.
     */
    public Object getValue(HSSFCell cell) {
    	if (cell == null)
    		return null;
    	
    	switch (cell.getCellType()) {
    	case HSSFCell.CELL_TYPE_BOOLEAN : 
    		return cell.getBooleanCellValue();

    	case HSSFCell.CELL_TYPE_NUMERIC :
    		return cell.getNumericCellValue();

    	case HSSFCell.CELL_TYPE_STRING :
    		return cell.getStringCellValue();
    		
    	default :
    		return null;
    	}
    }
    
    /**
     * Uses German sheet names, since any locale other than English selects index 2.
     */
    public byte[] toExcel(Map<String, List<List<Object>>> objects) {
    	return toExcel(objects, Locale.GERMAN);
    }
    
    /**
     * Sheets are created in this fixed order. A key absent from the map still gives a sheet that
     * holds only its header row. If writing fails, the trace is printed and the bytes written so
     * far are returned.
     */
    public byte[] toExcel(Map<String, List<List<Object>>> objects, Locale locale) {
        HSSFWorkbook workbook = new HSSFWorkbook();

        copyDataToSheet(workbook, objects.get("mecgroups"), "mecgroups",
        		new String[] { "Nummer", "Nummer Neu", "Name", "Aktiv"
        		           }, locale);

        copyDataToSheet(workbook, objects.get("meccodes"), "meccodes",
        		new String[] { "Nummer", "Nummer Neu", "Name", "Aktiv", "Sichtbar", "Mec-Gruppe"
   		           }, locale);
        
        copyDataToSheet(workbook, objects.get("grosscategories"), "grosscategories",
        		new String[] { "Nummer", "Nummer Neu", "Name", "Aktiv"
		           }, locale);
        
        copyDataToSheet(workbook, objects.get("categories"), "categories",
        		new String[] { "Nummer", "Nummer Neu", "Name", "Aktiv", "Hauptsparte"
		           }, locale);
        
        copyDataToSheet(workbook, objects.get("detailcategories"), "detailcategories",
        		new String[] { "Nummer", "Nummer Neu", "Name", "Aktiv", "Sparte"
		           }, locale);
        
        copyDataToSheet(workbook, objects.get("virtualdocuments"), "virtualdocuments",
        		new String[] { "Nummer", "Nummer Neu", "Name", "Aktiv", "Typ", "Zuordnung"
		           }, locale);
        
        copyDataToSheet(workbook, objects.get("articles"), "articles",
        		new String[] { "Nummer", "Nummer Neu", "Name", "Aktiv", "Funktion", "Mec-Code", "Feinsparte",
        					   "Steuer 1", "Steuer 2", "Betriebsbeleg 1", "Betriebsbeleg 2", "Betriebsbeleg 3",
        					   "Betriebsbeleg 4", "Betriebsbeleg 5", "Beleg 1", "Beleg 2", "Beleg 3", "Beleg 4", "Beleg 5",
        					   "Preis 1", "Preis 2", "Preis 3", "Preis 4", "Preis 5", "Preis 6", "Preis pro Einheit", "Offener Preis",
        					   "Gewichtsartikel3", "Fax", "Betriebsbeleg Menü", "Beleg Menü", "immer Splitten", "Negative Tender",
        					   "Provisionsfrei", "Farbe", "Anzeigenummer"}, locale);
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
			workbook.write(out);
		} catch (IOException e) {
			e.printStackTrace();
		}

        return out.toByteArray();
    }
    
    private void copyDataToSheet(HSSFWorkbook workbook, List<List<Object>> data, String sheetName, String[] headline, Locale locale) {
    	// sheetName must be a key of acceptedSheetNames, otherwise indexing the null result
    	// throws. Only a locale equal to Locale.ENGLISH picks index 1; Locale.US, for example, is
    	// not equal to it and gets index 2.
    	String name = acceptedSheetNames.get(sheetName)[locale.equals(Locale.ENGLISH) ? 1 : 2];
        HSSFSheet sheet = workbook.createSheet(name);

    	int rowCount = 0;
        HSSFRow row = sheet.createRow(rowCount++);
        
        short cellCount = 0;
        // Header texts fill row 0 from column 0, one per cell, independent of the data width.
        for (String header : headline) {
            HSSFCell cell = row.createCell(cellCount++);
            cell.setCellValue(header);
        }
        if (data != null) {
        for (List<Object> item : data) {
        	row = sheet.createRow(rowCount++);
        	
        	short cellAdjust = 0;
        	
        	// Positions 4 and 5 are skipped, and cellAdjust shifts later values left by the number
        	// skipped so far; a,b,c,d,e,f,g is written as a,b,c,d,g with g in column 4.
        	for (short idx = 0; idx < item.size(); idx++) {
        		if (idx != 4 && idx != 5) {
        			HSSFCell cell = row.createCell((short)(idx - cellAdjust));
        			// Every value is written as text via String.valueOf, so a Double reads back as
        			// a String and null reads back as an empty string.
        			cell.setCellValue((item.get(idx) != null ? String.valueOf(item.get(idx)) : ""));
        		}
        		else {
        			cellAdjust++;
        		}
        	}
        }
        }
    }
    
    /**
     * Each read returns one char of the string as is, with no byte encoding, and -1 at the end.
     */
    public static class StringInputStream extends InputStream {
        private final StringReader stringReader;

        public StringInputStream(final String string) {
            stringReader = new StringReader(string);
        }

        @Override
		public int read() throws IOException {
            return stringReader.read();
        }
    }
    
    /**
     * Stores each written value as one char, so toString maps bytes one to one onto chars without
     * decoding.
     */
    public static class StringOutputStream extends OutputStream {
        private final StringWriter stringWriter = new StringWriter();

        @Override
        public String toString() {
            return stringWriter.toString();
        }

        @Override
		public void write(int b) throws IOException {
            stringWriter.write(b);
        }
    }
}

/*
 * Describes a print format: an identity within an organization, display settings such as name,
 * image, font size and order, selection criteria, and a list of format items. The items are kept
 * in a FormatItemList, which converts to and from CSV text with one item per line, each line
 * ending in \r\n. FormatItem.fromCsv picks the concrete item type from the first column of a line.
 * Each item's toCsv writes its columns back in the order fromCsv reads them, so the writer and the
 * parser must change together.
 */
package amadeus.branch.documents;

import amadeus.branch.documents.criteria.Criteria;
import amadeus.common.Organization;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ListIterator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

public interface Format extends Serializable {

  public int getId();
  
  public int getOrganizationId();
  
  public int getNumber();
  
  public void setNumber(int number);
  
  public String getName();
  
  public void setName(String name);
  
  public Organization getOrganization();
  
  public String getDescription();
  
  public void setDescription(String description);
  
  public boolean isActive();
  
  public void setActive(boolean active);

  public String getImage();

  public void setImage(String image);
  
  public boolean isIgnoreFormat();
  
  public void setIgnoreFormat(boolean ignoreFormat);
  
	public String getCriteriaXml();
  
  public String getFormats();
  
  public int getFontSize();
  
  public void setFontSize(int fontSize);
  
	public Criteria getCriteria();
  
	public void setCriteria(Criteria criteria);
  
  public int getOrderNumber();
  
  public void setOrderNumber(int orderNumber); 
  
  /**
   * Returns the list type that has the CSV helpers; addFormatItem and removeFormatItem are the
   * interface's own way to change its items.
   */
  public FormatItemList getFormatItems();
  
  public void addFormatItem(FormatItem item);
  
  public void removeFormatItem(FormatItem item);
  
  class FormatItemList extends ArrayList<FormatItem> {
    
	private static final long serialVersionUID = 1L;


	public FormatItemList() {
      super();
    }
    
    public FormatItemList(Collection<? extends FormatItem> c) {
      super(c);
    }
    
    public FormatItemList(int initialCapacity) {
      super(initialCapacity);
    }
    
    /**
     * Joins the items' lines in list order with no separator added, because every item's toCsv
     * already ends with \r\n. An empty list gives the empty string.
     */
    public String toCsv() {
      StringBuilder sb=new StringBuilder();
      ListIterator<FormatItem> li=this.listIterator();
      while (li.hasNext()) {
        FormatItem i=li.next();
        sb.append(i.toCsv());
      }
      return sb.toString();
    }
    
    /**
     * Replaces the contents rather than appending, since the list is cleared first; a null input
     * therefore leaves the list empty. Lines that fromCsv returns null for, such as blank lines or
     * an unknown first column, are dropped silently. An exception thrown by fromCsv leaves only
     * the items read before it.
     */
    public void importCsv(String csv) {
      clear();
      if (!(csv==null)) { 
        // line breaks are \r\n
        String lines[] = csv.split("\r\n");
        for (String line : lines) {
          FormatItem i = FormatItem.fromCsv(line);
          if (!(i==null)) {
            this.add(i);
          }
        }
      }
    }
    
  }
  /**
   * Base type of all item kinds. Each subclass writes exactly one CSV line, and the static fromCsv
   * turns such a line back into an item.
   */
  public static abstract class FormatItem {
    
    public abstract String toCsv();
    
    /**
     * Takes the place of commas inside text and format rule values while they are in CSV form, so
     * those values survive the comma split in fromCsv. TextFormat and FieldFormat convert it back
     * in their constructors.
     */
    public static final char COMMA_REPLACEMENT=(char)255;
    
    /**
     * Returns null for a null, blank or unrecognized line. The first column chooses the item type;
     * only bewirtungstext is matched ignoring case, and every other keyword must match exactly.
     */
    public static FormatItem fromCsv(String line) {
      if ((line==null) || (StringUtils.trimToNull(line)==null)) return null;
      // split also drops trailing empty columns, so the column counts checked below only hold
      // while the last written column is non-empty. For example, the trailing comma of a field
      // line adds no column.
      String[] values = line.split(",");
      if ("bewirtungstext".equalsIgnoreCase(values[0])) {
        FormatItem item = new Bewirtungstext();
        return item;
      }
      else if ("nl".equals(values[0])) {
        FormatItem item = new NewLine();
        return item;
      }
       else if ("fullcut".equals(values[0])) {
        FormatItem item = new FullCut();
        return item;
      }
      else if ("partialcut".equals(values[0])) {
        FormatItem item = new PartialCut();
        return item;
      }
      else if ("logo".equals(values[0])) {
        // logo and line need a second column; a line holding only the keyword throws
        // ArrayIndexOutOfBoundsException.
        FormatItem item = new Logo(values[1]);
        return item;
      }
      else if ("line".equals(values[0])) {
        FormatItem item = new Line(values[1]);
        return item;
      }
      else if ("text".equals(values[0])) {
    	  // Columns are 1 text, 2 position, 3 alignment, 4 format rule, 5 width, 6 bold, 7 italic,
    	  // 8 underline, 9 colour and 10 font size. Each flag is true only for y in either case.
    	  // Underline and colour fall back to n when their columns are missing, and at least 8
    	  // columns are needed. TextFormat.toCsv always writes 11 columns, so its own output takes
    	  // the font-size branch.
    	  FormatItem item;
    	  String underline="n";
    	  String colorOn="n";
    	  
    	  if (values.length>=9) underline=values[8];
    	  
    	  if (values.length>=10) colorOn=values[9];
    	  
    	  int fontsize=0;
    	  if (values.length>=11) {
    		  // trim allows spaces around the size, but a non-numeric value throws
    		  // NumberFormatException. The Integer is unboxed into the int.
    		  fontsize=new Integer(values[10].trim());
      		  item = new TextFormat(values[1],values[2],values[3],values[4],values[5],
      				  "y".equalsIgnoreCase(values[6]),"y".equalsIgnoreCase(values[7]),"y".equalsIgnoreCase(underline),"y".equalsIgnoreCase(colorOn),fontsize);
      	  } else {
    		  item = new TextFormat(values[1],values[2],values[3],values[4],values[5],
      				  "y".equalsIgnoreCase(values[6]),
      				  "y".equalsIgnoreCase(values[7]),
      				  "y".equalsIgnoreCase(underline),
      				  "y".equalsIgnoreCase(colorOn));
      	  }

        return item;
      }
      else if ("level".equals(values[0])) {
    	// Columns are 1 number, 2 maxLevel, 3 number2indent, 4 preString and 5 afterString, so at
    	// least 6 columns are needed. LevelFormat.toCsv writes an empty column 6 and the size in
    	// column 7, giving 8 columns, so its output reads back with the size.
    	int fontsize;
    	LevelFormat item;
    	  
    	// The font size is read from the last column only when exactly 7 or 8 columns are present.
    	if (values.length==7 || values.length==8) {
    		fontsize=new Integer(values[values.length-1].trim());
    		item = new LevelFormat(values[1],values[2],values[3],values[4],values[5],fontsize);
    	} else {
    		item = new LevelFormat(values[1],values[2],values[3],values[4],values[5]);
    	}
        return item;
      }
      else if ("field".equals(values[0])) {
    	  // Columns 1 to 9 are name, position, alignment, format rule, number flag, width, bold,
    	  // italic and underline, so at least 10 columns are needed. FieldFormat.toCsv writes an
    	  // empty column 10, colour in 11, size in 12 and a trailing comma that split discards,
    	  // giving 13 columns.
    	  FormatItem item;
    	  // Colour and font size are chosen by the exact column count, 11, 12 or 13. Any other count
    	  // keeps colour "n" and no font size.
    	  String coloron="n";
    	  int fontsize;
    	  if (values.length==11) coloron=values[10];
    	  if (values.length==13) coloron=values[11];
    	  if (values.length==12 || values.length==13) {
    		  fontsize=new Integer(values[values.length-1].trim());
    		  item = new FieldFormat(values[1],values[2],values[3],values[4],
    				  "y".equalsIgnoreCase(values[5]),values[6],
    				  "y".equalsIgnoreCase(values[7]),"y".equalsIgnoreCase(values[8]),
    				  "y".equalsIgnoreCase(values[9]),"y".equalsIgnoreCase(coloron),fontsize);
    	  } else item = new FieldFormat(values[1],values[2],values[3],values[4],
    			  "y".equalsIgnoreCase(values[5]),values[6],
    			  "y".equalsIgnoreCase(values[7]),"y".equalsIgnoreCase(values[8]),
    			  "y".equalsIgnoreCase(values[9]),"y".equalsIgnoreCase(coloron));
        return item;
      }
      // Unknown keywords, including a wrongly cased nl, end here, and importCsv skips the null.
      return null;
    }
  }
  
  /**
   * Items without settings, here and in PartialCut, FullCut and Bewirtungstext, write only their
   * keyword, which is exactly what the matching fromCsv branch tests for.
   */
  public static final class NewLine extends FormatItem {

    public String toCsv() {
      return "nl\r\n";
    }
  }
  
  public static final class PartialCut extends FormatItem {
    public String toCsv() {
      return "partialcut\r\n";
    }
  }
  
  public static final class FullCut extends FormatItem {
    public String toCsv() {
      return "fullcut\r\n";
    }
  }
  
  /**
   * The second column is kept as text and never parsed as a number, so any string round-trips as
   * long as it has no comma.
   */
  public static final class Logo extends FormatItem {
    private String number;
    
    public Logo(String number) {
      this.number=number;
    }
    
    public String toCsv() {
      return "logo,"+number+"\r\n";
    }

  }
  
  /**
   * toCsv trims the character before writing it, while fromCsv passes the column to the
   * constructor untrimmed.
   */
  public static final class Line extends FormatItem {

	private String lineChar;
	  
	public Line(String linechar){
		lineChar=linechar;
	}
	
	public String toCsv() {
	  return "line,"+lineChar.trim()+"\r\n";
	}
	
    public String toString() {
      return new ToStringBuilder(this)
      .append("linechar", lineChar)
      .toString();
    }

	public String getLineChar() {
		return lineChar;
	}
	  
  }
  
  public static final class Bewirtungstext extends FormatItem {

    public String toCsv() {
      return "bewirtungstext\r\n";
    }

    public String toString() {
      return "bewirtungstext";
    }
  }
 
  /**
   * Commas in text and formatRule are swapped for COMMA_REPLACEMENT when written and swapped back
   * by both constructors. The setters store values exactly as given, without that conversion.
   */
  public static final class TextFormat extends FormatItem {

	private String text;
    private String position;
    private String alignment;
    private String formatRule;
    private String width;
    private boolean bold;
    private boolean italic;
    private boolean underline;
    private boolean colorOn;
    
    /**
     * Leaves text and formatRule null, and toCsv calls replace on both, so both must be set before
     * writing.
     */
    public TextFormat() {
    }
    
	public TextFormat(String text, String position, String alignment,
			String formatRule, String width, boolean bold, boolean italic,
			boolean underline, boolean colorOn) {
		super();
		this.text = text.replace(COMMA_REPLACEMENT,',');
		this.position = position;
		this.alignment = alignment;
		this.formatRule = formatRule.replace(COMMA_REPLACEMENT,',');
		this.width = width;
		this.bold = bold;
		this.italic = italic;
		this.underline = underline;
		this.colorOn = colorOn;
	}

	public TextFormat(String text, String position, String alignment,
			String formatRule, String width, boolean bold, boolean italic,
			boolean underline, boolean colorOn,int textsize) {
		super();
		this.text = text.replace(COMMA_REPLACEMENT,',');
		this.position = position;
		this.alignment = alignment;
		this.formatRule = formatRule.replace(COMMA_REPLACEMENT,',');
		this.width = width;
		this.bold = bold;
		this.italic = italic;
		this.underline = underline;
		this.colorOn = colorOn;
		this.textsize=textsize;
	}

	/**
	 * Field initializers run before any constructor body, so the 10-argument constructor's
	 * assignment overrides this 0 even though the declaration comes later in the class. The
	 * 9-argument constructor keeps 0, and toCsv then writes size 0.
	 */
	private int textsize=0;

	/**
	 * Writes 11 columns with y or n flags. For example, the text "Total, net" is written as
	 * "Total" + COMMA_REPLACEMENT + " net", so it stays in column 1.
	 */
	public String toCsv() {
      return "text,"+text.replace(',',COMMA_REPLACEMENT)+","+position+","+alignment+","+formatRule.replace(',',COMMA_REPLACEMENT)+","+width+","+
      (bold?"y":"n")+","+(italic?"y":"n")+","+(underline?"y":"n")+","+(colorOn?"y":"n")+","+textsize+"\r\n";
    }

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getAlignment() {
		return alignment;
	}

	public void setAlignment(String alignment) {
		this.alignment = alignment;
	}

	public String getFormatRule() {
		return formatRule;
	}

	public void setFormatRule(String formatRule) {
		this.formatRule = formatRule;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public boolean isBold() {
		return bold;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
	}

	public boolean isItalic() {
		return italic;
	}

	public void setItalic(boolean italic) {
		this.italic = italic;
	}
  }
  
  /**
   * All settings are strings except textsize, which stays 0 when the 5-argument constructor is
   * used.
   */
  public static final class LevelFormat extends FormatItem {
	private String maxLevel;
    private String number;
    private String number2indent;
    private String preString;
    private String afterString;
    private int textsize=0;
    
    public LevelFormat(String number,String maxLevel,String number2Indent,String preString,String afterString) {
    	this.number=number;
    	this.maxLevel=maxLevel;
    	this.number2indent=number2Indent;
    	this.preString=preString;
    	this.afterString=afterString;
    }
    public LevelFormat(String number,String maxLevel,String number2Indent,String preString,String afterString,int textsize) {
    	this.number=number;
    	this.maxLevel=maxLevel;
    	this.number2indent=number2Indent;
    	this.preString=preString;
    	this.afterString=afterString;
    	this.textsize=textsize;
    }

	/**
	 * The empty column before textsize puts the size at index 7, the last of 8 columns, where
	 * fromCsv reads it. preString and afterString are written without COMMA_REPLACEMENT, so they
	 * must not contain commas.
	 */
	public String toCsv() {
      return "level,"+number+","+maxLevel+","+number2indent+","+preString+","+afterString+",,"+textsize+"\r\n";
    }

	public String getNumber2indent() {
		return number2indent;
	}
	public void setNumber2indent(String number2indent) {
		this.number2indent = number2indent;
	}
	public String getPreString() {
		return preString;
	}
	public void setPreString(String preString) {
		this.preString = preString;
	}
	public String getMaxLevel() {
		return maxLevel;
	}
	public void setMaxLevel(String maxLevel) {
		this.maxLevel = maxLevel;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}

  }
  
  /**
   * Only formatRule goes through COMMA_REPLACEMENT; fieldName, position, alignment and width are
   * written as given. textsize is 0 unless the 11-argument constructor sets it, and the
   * no-argument constructor leaves formatRule null, which toCsv needs set.
   */
  public static final class FieldFormat extends FormatItem {

	private String fieldName;
    private String position;
    private String alignment;
    private String formatRule;
    private String width;
    private boolean bold;
    private boolean italic;
    private boolean underline;
    private boolean isNumber;
    private boolean colorOn;
    private int textsize;
    
    public FieldFormat() {
    }
    
    public FieldFormat(String fieldName,String position,String alignment,String formatRule,boolean isNumber,String width,boolean bold,boolean italic,boolean underline,boolean colorOn) {
    	this.fieldName=fieldName;
    	this.position=position;
    	this.alignment=alignment;
    	this.formatRule=formatRule.replace(COMMA_REPLACEMENT,',');
    	this.isNumber=isNumber;
    	this.width=width;
    	this.bold=bold;
    	this.italic=italic;
    	this.underline=underline;
    	this.colorOn=colorOn;
    }
    
    public FieldFormat(String fieldName,String position,String alignment,String formatRule,boolean isNumber,String width,boolean bold,boolean italic,boolean underline,boolean colorOn,int textsize) {
    	this.fieldName=fieldName;
    	this.position=position;
    	this.alignment=alignment;
    	this.formatRule=formatRule.replace(COMMA_REPLACEMENT,',');
    	this.isNumber=isNumber;
    	this.width=width;
    	this.bold=bold;
    	this.italic=italic;
    	this.underline=underline;
    	this.colorOn=colorOn;
    	this.textsize=textsize;
    }

	/**
	 * Writes 14 columns, the last of them empty, and split drops that one, leaving the 13 columns
	 * that select colour from column 11 and size from column 12. For example, underline off,
	 * colour on and size 12 end the line with "n,,y,12,".
	 */
	public String toCsv() {
      return "field,"+fieldName+","+position+","+alignment+","+formatRule.replace(',',COMMA_REPLACEMENT)+","+(isNumber?"y":"n")+","+width+","+(bold?"y":"n")+","+(italic?"y":"n")+","+(underline?"y":"n")+",,"+(colorOn?"y":"n")+","+textsize+",\r\n";
    }

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getAlignment() {
		return alignment;
	}

	public void setAlignment(String alignment) {
		this.alignment = alignment;
	}

	public String getFormatRule() {
		return formatRule;
	}

	public void setFormatRule(String formatRule) {
		this.formatRule = formatRule;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public boolean isBold() {
		return bold;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
	}

	public boolean isItalic() {
		return italic;
	}

	public void setItalic(boolean italic) {
		this.italic = italic;
	}
  }
  
}

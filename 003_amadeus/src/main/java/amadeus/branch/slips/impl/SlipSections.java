/*
 * Turns the XML text of a slip into printable output. The constructor unescapes the XML and splits
 * it into named sections of datasets. Depending on the document type it then collects articles,
 * VAT entries and payments from fixed section and dataset names. output builds plain text lines
 * from these lists and outputhtmTable builds an HTML table, and both begin with the slip's
 * parameter map. Both output methods only read the state built in the constructor.
 */
package amadeus.branch.slips.impl;

import amadeus.branch.documents.types.DocumentType;
import amadeus.branch.slips.SlipStateObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Dieser Bon speichert eine XML Struktur. 
 * Sie enthaelt verschiedene Sections und verschiedene DataSets.
 *
 */
public class SlipSections
{
    
    /**
     * Sections keyed by name; a later section with the same name replaces an earlier one.
     */
    private Map<String,Section> sections = new HashMap<String,Section>();
    /**
     * Filled by createBon or createBill; tender entries are kept here too and are told apart by
     * Article.getTender.
     */
    private List<Article> articles = new ArrayList<Article>();
    /**
     * Filled only for bills.
     */
    private List<Vat> billVat = new ArrayList<Vat>();
    /**
     * Filled only for bills; billfooter and the bill branch of outputhtmTable print these.
     */
    private List<Payment> billPayment = new ArrayList<Payment>();
    private DocumentType type;
    /**
     * Supplies the parameter map that is printed at the top of both outputs.
     */
    private SlipStateObject slip;
    
    public SlipSections(String xml, DocumentType type, SlipStateObject slip)
    {
        this.type = type;
        this.slip = slip;
        // Escaped markup is unescaped first so that the tag searches below find the section and
        // dataset tags.
        String xml1 = StringEscapeUtils.unescapeXml(xml);
        // Without any section all lists stay empty, so the text output holds only the parameters
        // plus, for a bon, the line BON.
        String[] sectionarr= StringUtils.substringsBetween(xml1, "<section name=\"", "</section>");
        if (sectionarr != null)
        for (String sec: sectionarr)
        {
            Section sect = new Section(sec,type);
            this.sections.put(sect.getName(),sect);
        }
        
        // Types other than BILL and BON fill no lists.
        if (type == DocumentType.BILL)
            createBill();
        else if (type == DocumentType.BON)
            createBon();
    }
    
    private void createBon()
    {
        Section secArticle = this.sections.get("bon.detail");
        if (secArticle !=null)
        {
            // Explicit article datasets are taken as they are; without them every dataset of the
            // section is tried, keeping only non-tender ones with a non-zero count, so datasets
            // without a count drop out.
            DatasSet[] dsArticles = secArticle.getDataSets("bon.detail.article");
            if (dsArticles !=null)
            {
                for (DatasSet d : dsArticles)
                {
                    Article a = new Article(d);
                    if (a != null)
                        articles.add(a);
                }
            }
            else
            {
                for (DatasSet d : secArticle.getAll4Section())
                {
                    Article a = new Article(d);
                    if (a != null && a.getCount()!=0 && !a.getTender())
                        articles.add(a);
                }
            } 
            
            // Tender datasets are appended after the articles in both cases; the fallback loop
            // above skips tenders so none is added twice.
            DatasSet[] dsTender = secArticle.getDataSets("bon.detail.tender");
            if (dsTender !=null)
            {
                for (DatasSet d : dsTender)
                {
                    Article a = new Article(d);
                    if (a != null)
                        articles.add(a);
                }
            }
        }
        
    }

    private void createBill()
    {
        // DatasSet renamed bill tenders to bill.detail.detail, so this one lookup gathers articles
        // and tenders in document order.
        Section secArticle = this.sections.get("bill.article");
        if (secArticle !=null)
        {
            DatasSet[] dsArticles = secArticle.getDataSets("bill.detail.detail");
            if (dsArticles !=null)
            {
                for (DatasSet d : dsArticles)
                {
                    Article a = new Article(d);
                    if (a != null)
                        articles.add(a);
                }
            }
        }
        
        Section secVat = this.sections.get("bill.vatblock");
        if (secVat !=null)
        {
            DatasSet[] dsVat = secVat.getDataSets("bill.sum.vat");
            if (dsVat !=null)
            {
                for (DatasSet d : dsVat)
                {
                    Vat a = new Vat(d);
                    if (a != null)
                        billVat.add(a);
                }
            }
        }
       
        Section secPayment = this.sections.get("bill.payment");
        if (secPayment !=null)
        {
            DatasSet[] dsPayment = secPayment.getDataSets("bill.sum.payment");
            if (dsPayment !=null)
            {
                for (DatasSet d : dsPayment)
                {
                    Payment a = new Payment(d);
                    if (a != null)
                        billPayment.add(a);
                }
            }
        }
        
    }
    

    
    private String getBonHeader()
    {
        StringBuilder ret=new StringBuilder();
        // Any failure, such as a missing bon.header section, is swallowed and leaves the plain BON
        // title.
        try
        {
            Section secdocheader = this.sections.get("bon.header");
           
            DatasSet[] dss =secdocheader.getAll4Section();
            for(DatasSet ds: dss)
                {
                Map<String, String> map = ds.getDsMap();
                String value = map.get("financetype.number");
                // Each header dataset whose financetype.number is "11" after trimming adds one
                // STORNOBON line, so two such datasets give two lines.
                if (value!=null && "11".equalsIgnoreCase(value.trim()))
                {
                    ret.append("STORNOBON\r\n");
                }
                
            }
            
        } 
        catch (Exception e)
        {
            
        }
        if (ret.length()==0)
            ret.append("BON\r\n");
         return ret.toString();
        
    }
    
    private String getBilHeader()
    {
        StringBuilder ret=new StringBuilder();
        Section secdocheader = this.sections.get("billdocument.header");
        // Returns empty text when the header section or its header.document dataset is missing.
        if (secdocheader==null) return "";
       
        DatasSet[] dstype =secdocheader.getDataSets("header.document");
        if (dstype==null) return "";
    
        String title = "";
        // The first matching dataset decides the title, checked in this order: header.bill,
        // header.interim, header.cancel, otherwise Rechnungskopie.
        if(secdocheader.getDataSets("header.bill")!=null) title = "Rechnung";
        else if(secdocheader.getDataSets("header.interim")!=null) title= "Zwischenrechnung";
        else if(secdocheader.getDataSets("header.cancel")!=null) title="Gutschrift";
        else title = "Rechnungskopie";

        // Only the first header.document dataset is read; with header.bill present, bill.number 42
        // and no parent number give "Rechnung", "Rechnungsnummer: 42" and no third line.
        String billnr = dstype[0].getValue("bill.number");
        
        ret.append(title + "\r\n");
        ret.append("Rechnungsnummer: " + (billnr==null ? "" : billnr) + "\r\n");
        ret.append((dstype[0].getValue("bill.parentnumber")==null? "": "ehemalige Rechnungsnr: ("+dstype[0].getValue("bill.parentnumber")+")\r\n" ));

        return ret.toString();
    }

    public String output()
    {
        StringBuilder out = new StringBuilder();
        Map<String, String> params = this.slip.getParams();
        // Each parameter becomes one "key: value" line, in the map's iteration order, ahead of the
        // body.
        for (Map.Entry<String, String> entry : params.entrySet())
            out.append(entry.getKey() + ": " + entry.getValue() + "\r\n");

        // A bill gets header, articles and payments; a bon gets header and articles; a report gets
        // a fixed notice without the parameters; any other type gets the parameters only.
        switch (type)
        {
        case BILL:
            out.append(getBilHeader());
            out.append(createArticleOutput());
            out.append(billfooter());
            return out.toString();
        case BON:
            out.append(getBonHeader());
            out.append(createArticleOutput());
            return out.toString();
        case REPORT:
            return "Reports output not implemented";
        default:
        }
        return  out.toString();
    }
    
    private String bonfooter()
    {
        return "";
    }
    
    private String billfooter()
    {
        StringBuilder payline=new StringBuilder();

        // One line per payment: an empty three-wide column, the name left-aligned in 15, the
        // currency in 3 and the balance in 12, ended by %n, the platform line separator, unlike
        // the \r\n used in the headers.
        for( Payment p : billPayment)
        {
            payline.append(String.format("%3s\t%-15s\t%-3s\t%-12s%n",
                    ""
                    ,p.getName()
                    ,p.getCurrency()
                    ,p.getBalance()));
                    
        }
        
        return payline.toString();
    }

    private String createArticleOutput()
    {
        StringBuilder artline= new StringBuilder();
        for(Article art : articles)
        {
            // Tender lines start with "- " and a two-wide count, the others with a three-wide
            // count, so count 3 prints "-  3x" or "  3x".
            if (art.getTender())
            {
                // In both branches the name is padded to 10 characters and then fitted into
                // exactly 15 by %15.15s: "Cola" becomes five spaces, "Cola" and six spaces, and a
                // 20-character name is cut to its first 15.
                artline.append(String.format("- %2dx\t%15.15s\t%-3s\t%-8s\t%-8s%n"
                        ,art.getCount()
                        ,StringUtils.rightPad(art.getName(),10)
                        ,art.getVatlabel()
                        ,(art.getUnitprice()==null ? "" :art.getUnitprice())
                        ,(art.getBalance()==null ? "" :art.getBalance())));
                
            }
            else 
            {
                artline.append(String.format("%3dx\t%15.15s\t%-3s\t%-8s\t%-8s%n"
                        ,art.getCount() 
                        ,StringUtils.rightPad(art.getName(),10)
                        ,art.getVatlabel()
                        ,(art.getUnitprice()==null ? "" :art.getUnitprice())
                        ,art.getBalance()));
                    
            }
        }
        return artline.toString();
    }



    /**
     * Builds the same content as a five-column HTML table and escapes the text taken from the
     * slip; each parameter gets its own header row spanning all columns.
     */
    public String outputhtmTable()
    {
        StringBuilder out = new StringBuilder();
        out.append("<table border=\"0\">");
        
        Map<String, String> params = this.slip.getParams();
        for (Map.Entry<String, String> entry : params.entrySet())
       {
            out.append("<tr>");
            out.append("<th colspan=\"5\">");
            out.append(StringEscapeUtils.escapeHtml(entry.getKey() + ": " + entry.getValue() + "\r\n"));
            out.append("</th>");
            out.append("</tr>");
       }

        switch (type)
        {
        case BILL:
            out.append("<tr>");
            out.append("<th colspan=\"5\">");
            // The bill header goes into one spanning cell; its \r\n breaks stay as text and are
            // not turned into rows.
            out.append(StringEscapeUtils.escapeHtml(getBilHeader()));
            out.append("</th>");
            out.append("</tr>");
            for (Article a : articles)
            {
                out.append("<tr>");
                // Tender counts are shown with a leading " -"; unlike the text output, the name is
                // padded to 15 and not cut.
                if (a.getTender())
                {
                    out.append("<td>");
                    out.append(" -"+ a.getCount()); 
                    out.append("</td>");
                }
                else
                {
                    out.append("<td>");
                    out.append(a.getCount()); 
                    out.append("</td>");
                }
                out.append("<td>");
                out.append(StringEscapeUtils.escapeHtml(StringUtils.rightPad(a.getName(),15))); 
                out.append("</td>");
                out.append("<td>");
                out.append(StringEscapeUtils.escapeHtml(a.getVatlabel())); 
                out.append("</td>");
                out.append("<td>");
                out.append((a.getUnitprice()==null ? "" :StringEscapeUtils.escapeHtml(a.getUnitprice()))); 
                out.append("</td>");
                out.append("<td>");
                out.append(StringEscapeUtils.escapeHtml(a.getBalance())); 
                out.append("</td>");
                out.append("</tr>");
            }

            // Payment rows put name, currency and balance in columns two, three and five and leave
            // the other cells empty.
            for( Payment p : billPayment)
            {
                out.append("<tr>");
                out.append("<td>");
                out.append(""); 
                out.append("</td>");
                out.append("<td>");
                out.append(StringEscapeUtils.escapeHtml(p.getName())); 
                out.append("</td>");
                out.append("<td>");
                out.append(StringEscapeUtils.escapeHtml(p.getCurrency())); 
                out.append("</td>");
                out.append("<td>");
                out.append(""); 
                out.append("</td>");
                out.append("<td>");
                out.append(StringEscapeUtils.escapeHtml(p.getBalance())); 
                out.append("</td>");
                out.append("</tr>");
                
            }
            break;
        // Bons get article rows only, without the BON or STORNOBON title of the text output.
        case BON:
            for (Article a : articles)
            {
                out.append("<tr>");
                if (a.getTender())
                {
                    out.append("<td>");
                    out.append(" -"+ a.getCount()); 
                    out.append("</td>");
                }
                else
                {
                    out.append("<td>");
                    out.append(a.getCount()); 
                    out.append("</td>");
                }
                out.append("<td>");
                out.append(StringEscapeUtils.escapeHtml(StringUtils.rightPad(a.getName(),15))); 
                out.append("</td>");
                out.append("<td>");
                out.append(StringEscapeUtils.escapeHtml(a.getVatlabel())); 
                out.append("</td>");
                out.append("<td>");
                out.append((a.getUnitprice()==null ? "" :StringEscapeUtils.escapeHtml(a.getUnitprice()))); 
                out.append("</td>");
                out.append("<td>");
                out.append(StringEscapeUtils.escapeHtml(a.getBalance())); 
                out.append("</td>");
                out.append("</tr>");
            }
            
             break;
        case REPORT:
            // Reports return a notice instead of a table.
            return "Reports output not implemented";
        default:
        }
        // Other types yield the parameter rows inside a closed table.
        out.append("</table>");
        return  out.toString();
    }
    
}

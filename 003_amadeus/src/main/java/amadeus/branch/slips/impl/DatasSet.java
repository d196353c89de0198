/*
 * Parses one dataset block of a section into a name and a key/value map. The name comes from the
 * var whose key is "type", and every var becomes an entry. For bills and bons the dataset name
 * also sets the article.isTender entry that Article reads later.
 */
package amadeus.branch.slips.impl;

import amadeus.branch.documents.types.DocumentType;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Korrespondiert mit einem dataset Block innerhalb einer Section
 *
 */
class DatasSet
{
    private String name;
    public DatasSet(String dataset, DocumentType type)
    {
        this.name = StringUtils.substringBetween(dataset, "<var key=\"type\">", "</var>");   // dataset Name 
        // Each match holds the key and the value joined by the closing quote and bracket;
        // article.count">3 yields key article.count and value 3.
        String[] vars = StringUtils.substringsBetween(dataset, "<var key=\"", "</var>");
        // For bills a tender dataset is renamed to bill.detail.detail, so SlipSections.createBill
        // picks it up with the ordinary articles, marked "Y".
        if (type == DocumentType.BILL)
        {
            // tender datasets of a bill are treated as detail datasets
            if (this.name.equals("bill.detail.detail"))
                values.put("article.isTender","N");
            else if (this.name.equals("bill.detail.tender"))
                {
                values.put("article.isTender","Y");
                this.name = "bill.detail.detail";
                }
        }
        else
            if (type == DocumentType.BON)
            {
                if (this.name.equals("bon.detail.detail")) 
                    values.put("article.isTender","N");
                else if (this.name.equals("bon.detail.tender"))
                    values.put("article.isTender","Y");
            }       
        // The vars are copied after the tender flag, so a var with key article.isTender inside the
        // block overrides the preset value.
        for (String var : vars)
        {
            String key = StringUtils.substringBefore(var, "\">");
            String value = StringUtils.substringAfter(var, "\">");
            values.put(key, value);
        }
    }

    private Map<String, String> values = new HashMap<String, String>();

    public String getValue(String name)
    {   
        return values.get(name);
    }

    public String getName()
    {
        return name;
    }

    /**
     * Returns the live map, so changes by a caller alter this dataset.
     */
    public Map<String, String> getDsMap()
    {
        return values;
    }

    @Override
    public String toString()
    {
        return "DatasSet [name=" + name + ", values=" + values + "]";
    }
}

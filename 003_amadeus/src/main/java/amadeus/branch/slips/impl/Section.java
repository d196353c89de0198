/*
 * Parses one section block into its name and its list of datasets, and lets callers look datasets
 * up by name.
 */
package amadeus.branch.slips.impl;

import amadeus.branch.documents.types.DocumentType;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

class Section
{
    
    private String name;
    public String getName()
    {
        return name;
    }
    
    public Section(String sec, DocumentType type)
    {
        
        // The text starts right after the opening name quote, so everything before the closing
        // quote and bracket is the section name.
        this.name = StringUtils.substringBefore(sec, "\">");  // Section Name 
        String[] dss= StringUtils.substringsBetween(sec, "<dataset", "</dataset>");
        // Without any dataset block the list becomes null; getAll4Section then returns an empty
        // array, while getDataSets returns null.
        if (dss==null)
          this.datasets=null;
        else
        for (String dsstring : dss)
        {
            DatasSet ds = new DatasSet(dsstring,type);
            this.datasets.add(ds);
        }
    }

    private ArrayList<DatasSet> datasets = new ArrayList<DatasSet>();
    
    public DatasSet[] getAll4Section()
    {
        if (datasets == null) return new DatasSet[0];
        return datasets.toArray(new DatasSet[datasets.size()]);
    }

    public DatasSet[] getDataSets(String name )
    {
        ArrayList<DatasSet> ret = new ArrayList<DatasSet>();
        if (datasets == null) return null;
        // Names compare case-insensitively; no match also gives null rather than an empty array,
        // so callers check for null.
        for (DatasSet tmp : datasets)
            if (tmp.getName().equalsIgnoreCase(name))
                ret.add(tmp);
        if (ret.size()==0)  return null;
        return ret.toArray(new DatasSet[ret.size()]); 
    }
    

}

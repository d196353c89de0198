/*
 * Business service that reads and writes master data values by parameter name and exposes date,
 * time and number formats and the INSIKA and RKSV flags.
 */
package amadeus.common;

import java.text.DecimalFormat;

public interface MasterDataManager extends BusinessService {
    
    /**
     * Returns master data value for given MasterDataParameter name.
     * @param mdpName : MasterDataParameter name (using constants from {@link MasterDataParameter})
     * @return String
     */
    public String getMasterDataValue(ApplicationContext appctx, String mdpName);
    
    /**
     * mdpName should be one of the MasterDataParameter constants, as for the getter, and the value
     * is stored as text.
     */
    public void setMasterDataValue(ApplicationContext appctx, String mdpName, String value);
    
    public String getDateFormat(ApplicationContext appctx);
    
    /**
     * Overloads without an ApplicationContext are passed no organization or session to read from.
     */
    public String getDateFormat();
    
    public String getTimeFormat(ApplicationContext appctx);
    
    public String getTimeFormat();
    
    public String getDatabaseDateTimeFormat();
    
    public DecimalFormat getFloatingPoint(ApplicationContext appctx);

    public String[] getBewirtungstext(ApplicationContext appctx);
    
    public DecimalFormat getFloatingPointOne(ApplicationContext appctx);
    
    /**
     * Returns a boxed Boolean, so by type the result may be null rather than false.
     */
    public Boolean getINSIKAactive(ApplicationContext appctx);

    public Boolean getRKSVactive(ApplicationContext appctx);

}

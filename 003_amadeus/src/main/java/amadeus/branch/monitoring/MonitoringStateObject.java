package amadeus.branch.monitoring;

import amadeus.branch.Terminal;
import amadeus.branch.booking.TableData;
import amadeus.common.Organization;

import java.io.Serializable;
import java.util.Date;

/**
 * Represents a monitoring state of a {@link TableData}.
 */
public interface MonitoringStateObject extends Serializable {
	  /**
     * Returns the DB Id of this {@link MonitoringStateObject MonitoringState Object}.
     */
    public long getId();

    
    /**
     * Sets the DB Id {@link MonitoringStateObject#getId} of this {@link MonitoringStateObject MonitoringState Object}.
     *
     * @param id DB Id
     */
    public void setId(long id);
    
    /**
     * Returns the {@link Organization}.
     */
    public Organization getOrganization();
    
    /**
     * <b>Use with caution</b> Sets the {@link Organization}Id of this {@link MonitoringStateObject MonitoringState
     * Object}. This changes the owner of the {@link MonitoringStateObject MonitoringState
     * Object}. 
     */
    public void setOrganizationId(int orgid);


    
    /**
     * Returns the {@link Terminal} that is the source of the {@link MonitoringStateObject}.
     */
    public Terminal getSource();

    
     /**
     * <b>Use with caution</b> Sets the {@link Terminal} that is the source of the {@link MonitoringStateObject}.
     */
    public void setSource(Terminal source);
    
    /**
     * Returns the timestamp.
     */
    public Date getDateTime();
    
    /**
     * Sets the timestamp.
     *
     * @param datetime new timestamp
     */
    public void setDateTime(Date datetime);
    
     /**
     * Returns the {@link MonitoringState} of the {@link MonitoringStateObject MonitoringState}.
     */
    public MonitoringState getState();

    /**
     * Sets the {@link MonitoringState} of the {@link MonitoringStateObject MonitoringState}.
     */
    public void setState(MonitoringState state);
    

    /**
     * get the {@link TableData} the {@link MonitoringStateObject} is associated with.
     */
    public TableData getTableData();  
    
    /**
     * set the associated {@link TableData} object.
     */
    public void setTableData(TableData tableData);
}

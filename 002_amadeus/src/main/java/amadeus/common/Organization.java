/*
 * An organization domain object: besides the DomainObject fields it carries a persistence unit
 * name, a type, related organizations, address and contact data, licence data and business-day
 * state. ApplicationController reads the organization for a session's org_id and opens that
 * session's persistency session with getPuName.
 */
package amadeus.common;

import java.util.Collection;
import java.util.Date;

public interface Organization extends DomainObject {
	

	/**
	 * @return Returns the persistency layer unique name (PUName).
	 */
	public String getPuName();
    
    /**
     * {@link OrganizationType}
     */
    public OrganizationType getType();
    
    /**
     * All associated organizations as a Collection; the overload below filters them by
     * OrganizationType and returns an array.
     */
    public Collection<Organization> getAssociatedOrganizations();
    
    public Organization[] getAssociatedOrganizations(OrganizationType type);
    
    public boolean isCloseOfBusinessActive();
    
    public void setCloseOfBusinessActive(boolean closeOfBusinessActive);
    
    /**
     * @return the remote host name
     */
    public String getRemoteHost();
    
    /**
     * @see getRemoteHost()
     * @param remoteHost
     */
    public void setRemoteHost(String remoteHost);
    
    /**
     * @return the organization code
     */
    public String getCode();
    
    public void setCode(String code);
    
    public String getName1();
    
    public String getName2();
    
    public String getStreet1();
    
    public String getStreet2();
    
    public String getCountry();
    
    public String getZipCode();

    public String getTown();
    
    /**
     * Read-only here: unlike the expiry date, email or code, there is no setter.
     */
    public String getAmadeusVersion();
    
    public Date getExpireDate();
    
    public void setExpireDate(Date date);
    
    public String getEmail();
    
    public void setEmail(String email);
    
    /**
     * Business date and Z count are both settable.
     */
    public Date getBusinessDate();
    
    public void setBusinessDate(Date businessDate);
    
    /**
     * Boxed Integer, so the count may be null, unlike the primitive fields.
     */
    public Integer getZCount();
    
    public void setZCount(Integer count);
    
    public boolean isOnlineLicence();
    
    public void setOnlineLicence(boolean onlineLicence);
    
    public String getUstId();
    
    public void setUstId(String ustId);

    /**
     * @return the licence URL
     */
    public String getLicenceUrl();

}

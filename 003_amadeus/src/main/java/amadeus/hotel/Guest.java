/*
 * Contract for a hotel guest reservation tied to an organization and a peripheral equipment
 * device, holding reservation number, guest name, room, status and the period of the stay.
 */
package amadeus.hotel;

import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.common.Organization;

import java.io.Serializable;
import java.util.Date;

/**
 * House guests within {@link Organization}
 * 
 * 
 */
public interface Guest extends Serializable {

	
    Organization getOrganization();

    void setOrganization(Organization organization);

    int getId();
    
    void setId(int id);
    
    PeripheralEquipmentDevice getPeripheraledevice();
    
    void setPeripheraledevice(PeripheralEquipmentDevice interfaceDevice);
    
    void setReservationnumber(String reservationnumber);
    
    String getGuestname();
    
    void setGuestname(String guestname);
    
    String getRoom();
    
    void setRoom(String room);
    
    String getReservationnumber();
    
    void setStatus(Reservationstatus status);
    
    Reservationstatus getStatus();
    
    void setResdateTimeFrom(Date datefrom);
    
    Date getResdateTimeFrom();
    
    void setResdateTimeUntil(Date resdateuntil);
    
    Date getResdateTimeUntil();
    
    /**
     * Only a getter is declared here. The implementation uses the version for optimistic locking,
     * and the version is read when a new guest is inserted.
     */
    int getVersion();
    
}

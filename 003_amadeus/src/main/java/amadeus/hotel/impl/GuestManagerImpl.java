/*
 * Singleton service with no state of its own that reads and writes hotel guests through the
 * session of the given application context, restricted to the context's organization and usually
 * to one peripheral device. Guests made by newInstance carry id 0, and saveGuest inserts only such
 * guests, taking the id from the first gap after an existing id. Hotel devices are recognised by
 * their software interface type, and their finance type comes from a fintype=number entry in the
 * device parameter string, looked up by that number.
 */
package amadeus.hotel.impl;

import amadeus.branch.FinanceType;
import amadeus.branch.FinancialServiceProvider;
import amadeus.branch.dao.FinanceTypeDao;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.common.impl.AmadeusPK;
import amadeus.hotel.Guest;
import amadeus.hotel.GuestManager;
import amadeus.types.peripheralequipment.SoftwareInterfaceType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.NoResultException;

import org.apache.commons.lang.StringUtils;

public final class GuestManagerImpl implements GuestManager {

	private static GuestManager instance = new GuestManagerImpl();


	private GuestManagerImpl() {
	}

	/**
	 * @return the singleton instance of this class
	 */
	public static GuestManager getInstance() {
		return instance;
	}


	@Override
	public FinanceType getFinanceType(ApplicationContext appctx, PeripheralEquipmentDevice dev) {
		// Only devices of the hotel software interface type have a finance type; any other device
		// gives null.
		if(dev.getPeripheralEquipmentType().getSoftwareInterfaceType() != SoftwareInterfaceType.HOTEL){
			return null;
		}else{
			
			String params = dev.getParameters();
			if(params != null && params.contains("fintype")){
				
				// For params "port=4,fintype=12,baud=9600" this yields "12,baud=9600", which is
				// cut below to "12" and parsed as 12. If "fintype=" itself is missing, the result
				// is empty, fails to parse, and null is returned.
				String financetpyenumber = StringUtils.substringAfter(params, "fintype=");
				
				// If a comma follows, only the text before that comma is parsed.
				if(financetpyenumber.contains(",")){
					financetpyenumber = StringUtils.substringBefore(financetpyenumber, ",");
				}
				int fnumber = 0;
				try{
					fnumber = new Integer(financetpyenumber.trim());
				}catch(NumberFormatException ex){
					return null;
				
				}
				// The parsed number is looked up through the finance type DAO, and that result is
				// returned directly.
				FinanceType fintype = (FinanceType) FinanceTypeDao.getInstance().readByNumber(appctx, fnumber);
				return fintype;
			}
		}
		return null;
	}
	
	

	@Override
	public PeripheralEquipmentDevice[] getAllHotelInterfaces(ApplicationContext appctx) {
		ArrayList<PeripheralEquipmentDevice> hoteldevice = new ArrayList<>();
		
		// All devices are read through the DAO registered under the name
		// PeripheralEquipmentDeviceDao, with a null filter argument.
		PeripheralEquipmentDevice[] alldevice = (PeripheralEquipmentDevice[]) 
				((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readAll(appctx, null);
		
// A device is kept only when all of these hold: it is a hotel interface, its fintype entry parses
// in the same way as in getFinanceType, its finance type exists, and at least one of that type's
// financial service providers is active. A device that fails any step is skipped, and the loop
// goes on.
for(PeripheralEquipmentDevice dev : alldevice){
			
			if(dev.getPeripheralEquipmentType().getSoftwareInterfaceType() != SoftwareInterfaceType.HOTEL){
				continue;
			}else{
				
				String params = dev.getParameters();
				if(params != null && params.contains("fintype")){
					
					String financetpyenumber = StringUtils.substringAfter(params, "fintype=");
					
					if(financetpyenumber.contains(",")){
						financetpyenumber = StringUtils.substringBefore(financetpyenumber, ",");
					}
					int fnumber = 0;
					try{
						fnumber = new Integer(financetpyenumber.trim());
					}catch(NumberFormatException ex){
						continue;
					
					}
					FinanceType fintype = (FinanceType) FinanceTypeDao.getInstance().readByNumber(appctx, fnumber);
					
				
					if(fintype != null){
						Collection<FinancialServiceProvider> colltype = fintype.getFinancialserviceProviders();
						for(FinancialServiceProvider fsp:colltype ){
							if(fsp.isActive()){
								hoteldevice.add(dev);
								// Stops at the first active provider, so each device is added
								// once.
								break;
							}
						}
					}
				}
			}
		}
		return hoteldevice.toArray(new PeripheralEquipmentDevice[hoteldevice.size()]);

	}

	@Override
    public String[] getAllRooms(ApplicationContext appctx, PeripheralEquipmentDevice dev) {
		
		StringBuilder sql = new StringBuilder();
        sql.append("SELECT DISTINCT room ");
        sql.append(" from Guests");
        sql.append(" where organization_id = :orgId and peripheralequipmentdevice_id = :periId");
		// Native SQL returns each distinct room of the organization and device once; no rows give
		// an empty array.
		List data = appctx.getPersistencySession().createNativeQuery(sql.toString()).setParameter("orgId", appctx.getOrganizationId()).setParameter("periId", dev.getId()).list();
        
		ArrayList<String> ret = new ArrayList<>();
		if (data != null && !data.isEmpty()){
		    ret = new ArrayList<>();
		    for(Object room:data){
		        String r = (String)room;
		        ret.add(r);
		    }
		}
	    return ret.toArray(new String[ret.size()]);
    }
	
	@Override
    public Guest[] getAllGuestInRooms(ApplicationContext appctx, String room, PeripheralEquipmentDevice dev) {
		List<Guest> list = null;
		// A null room means no room filter, so all guests of the device in the organization are
		// returned.
		if(room == null){
			list = appctx.getPersistencySession().createQuery(
					"FROM Guest WHERE organization_id = :orgId AND peripheralequipmentdevice_id = :periId").
					setParameter("orgId", appctx.getOrganizationId()).
					setParameter("periId", dev.getId()).list();
		}else{
			list = appctx.getPersistencySession().createQuery(
					"FROM Guest WHERE organization_id = :orgId AND peripheralequipmentdevice_id = :periId AND room = :room").
					setParameter("orgId", appctx.getOrganizationId()).
					setParameter("room", room).
					setParameter("periId", dev.getId()).list();
		}
		if(list == null){
			return null;
		}else{
				Guest[] guests = (Guest[]) list.toArray(new Guest[list.size()]);
				return guests;
		}
    }
	
	@Override
    public Guest newInstance(ApplicationContext appctx, PeripheralEquipmentDevice is) {

	    // The id is set to 0 so that saveGuest treats the guest as new; the organization comes
	    // from the context, and setPeripheraledevice copies the device id.
	    GuestImpl guest = new GuestImpl();
	    guest.setOrganization(appctx.getOrganization());
	    guest.setPeripheraledevice(is);
	    guest.setId(0);
	    return guest;
    }

	@Override
    public Guest[] readAllGuests(ApplicationContext appctx, PeripheralEquipmentDevice dev) {
	    
		List<Guest> list =  appctx.getPersistencySession().createQuery("FROM Guest WHERE organization_id = :orgId AND peripheralequipmentdevice_id = :periId").
				setParameter("orgId", appctx.getOrganizationId()).
				setParameter("periId", dev.getId()).list();
		return (Guest[]) list.toArray(new Guest[list.size()]);
    }

	private  Guest readGuestById(ApplicationContext appctx, int id) {
		
		AmadeusPK pk = new AmadeusPK();
		pk.setAmadeusId(id);
		pk.setAmadeusOrganizationId(appctx.getOrganizationId());
		
	    Guest guest = (Guest) appctx.getPersistencySession().load(GuestImpl.class, pk);	    
	    return guest;
    }

	@Override
    public Guest find(ApplicationContext appctx, String reservationId, int periequipdevid) {

		// Reservation numbers are matched within the organization and the device; if several
		// guests match, the first in the list is returned, and no match gives null.
		List<Guest> list =  appctx.getPersistencySession().createQuery("FROM Guest WHERE organization_id = :orgId AND peripheralequipmentdevice_id = :periId and reservationnumber = :resnumber").
				setParameter("orgId", appctx.getOrganizationId()).
				setParameter("resnumber", reservationId).
				setParameter("periId", periequipdevid).list();
		
		if(list == null || list.size() == 0){
			return null;
		}else{
			Guest guest = list.get(0);
			return guest;
		}
    }
	
	
	@Override
	public void saveGuest(ApplicationContext appctx, Guest guest) {
    
		// Only guests with id 0 are written, by a native INSERT after taking the next free id. A
		// guest with any other id is left unchanged, so this method does not update existing rows.
		if (guest.getId()==0){
			((GuestImpl) guest).setId(getNextAvailableId(appctx));
			
			// The guest's organization, device and status must be non-null, since their ids or
			// name are read here. The guest name is cut to at most 59 characters; for example, an
			// 80-character name keeps its first 59.
			int i = 1 == appctx.getPersistencySession().createNativeQuery("INSERT INTO Guests (id, version, organization_id, peripheralequipmentdevice_id, reservationnumber, reservationfrom, reservationuntil, room, guestname, reservationstatus)"
					+ "VALUES (:id,:verison, :organization, :devid, :resnumber, :from, :until, :room, :name, :status)").
					setParameter("id", guest.getId()).
					setParameter("verison", guest.getVersion()).
					setParameter("organization", guest.getOrganization().getId()).
					setParameter("devid", guest.getPeripheraledevice().getId()).
					setParameter("resnumber", guest.getReservationnumber()).
					setParameter("from", guest.getResdateTimeFrom()).
					setParameter("until", guest.getResdateTimeUntil()).
					setParameter("room", guest.getRoom()).
					setParameter("name", StringUtils.substring(guest.getGuestname(), 0, 59)).
					setParameter("status", guest.getStatus().name()).executeUpdate() ? 1:0;
			
		}
	}

	/**
	 * Returns the lowest id following an existing id that is not yet taken within the organization, or 1.
	 */
	private int getNextAvailableId(ApplicationContext appctx){
		try {
		    // Finds ids whose successor is unused in the same organization and takes the smallest
		    // successor. With ids 1, 2 and 5 the candidates are 3 and 6, so 3 is returned. With
		    // ids 2 and 3 the result is 4, because a gap before the lowest id is not considered.
		    // An organization with no guests gives 1.
		    List<BigInteger> result = appctx.getPersistencySession()
		            .createNativeQuery("SELECT s1.id + 1 as nextnumber FROM Guests s1 "
		                    + "LEFT JOIN Guests s2 ON s1.id = s2.id - 1 AND s1.organization_id = s2.organization_id "
		                    + "WHERE s2.id IS NULL AND s1.organization_id = :orgId "
		                    + "ORDER BY nextnumber ASC")
		            .setParameter("orgId", appctx.getOrganizationId())
		            .setCacheable(false)
		            .list();

		    BigInteger nextnumber = result.isEmpty() ? null : result.get(0);
		    
			return nextnumber != null ? nextnumber.intValue() : 1;
			
		} catch (NoResultException exc) {
			
			return 1;
		}
	}
	
	@Override
    public void removeGuest(ApplicationContext appctx, Guest guest) {

		appctx.getPersistencySession().remove(guest);
	}

	
    @Override
    public void deleteAll(ApplicationContext appctx, PeripheralEquipmentDevice dev) {
	    
    	StringBuilder sql = new StringBuilder();
		sql.append("delete from Guests ");
		sql.append(" where organization_id = :orgId and peripheralequipmentdevice_id = :periId");	
		// Deletes every guest row of the organization and device in one native statement, without
		// loading the guests.
		appctx.getPersistencySession().createNativeQuery(sql.toString())
												.setParameter("orgId", appctx.getOrganizationId()).
												setParameter("periId", dev.getId()).
												executeUpdate();
    }

	@Override
    public void insertAll(ApplicationContext appctx, PeripheralEquipmentDevice dev, Guest[] guests) {
		
		// Each guest goes through saveGuest, so only guests with id 0 are inserted, and each one
		// runs its own next-free-id query.
		for(Guest guest:guests){
			saveGuest(appctx, guest);
		}
		
    }
}

/*
 * Singleton that manages hotel guests per peripheral equipment device, always within the context's
 * organization. Devices whose software interface type is HOTEL carry a "fintype=" number in their
 * parameter string that names a FinanceType. getFinanceType resolves that number for one device,
 * and getAllHotelInterfaces keeps only the devices whose finance type has an active provider. The
 * guest queries filter by organization and device id. saveGuest writes a guest with native SQL
 * only when its id is 0, as newInstance sets it, and then takes a gap-filling id from
 * getNextAvailableId. insertAll runs that step for each guest in turn.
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
import java.util.Iterator;
import java.util.List;

import javax.persistence.NoResultException;

import org.apache.commons.lang.StringUtils;

/**
 * Default implementation for the <code>GuestManager</code> interface.
 */
public final class GuestManagerImpl implements GuestManager {
	/** Guest manager singleton instance. */
	private static GuestManager instance = new GuestManagerImpl();

	private GuestManagerImpl() {
		// singleton
	}

	/**
	 * Get instance method of the guest manager singleton.
	 * @return The guest manager singleton instance.
	 */
	public static GuestManager getInstance() {
		return instance;
	}

	@Override
	public FinanceType getFinanceType(final ApplicationContext appctx, final PeripheralEquipmentDevice dev) {
		// Non-hotel devices are rejected before their parameters are read.
		if (dev.getPeripheralEquipmentType().getSoftwareInterfaceType() != SoftwareInterfaceType.HOTEL) return null;
		// parameter auslesen
		final String params = dev.getParameters();
		// kein parameter mitgegeben
		if (params == null || !params.contains("fintype")) return null;
		// Reads the number after "fintype=". If a comma follows, only the text before that comma
		// is used; with "fintype=7" the number is 7.
		String financetpyenumber = StringUtils.substringAfter(params, "fintype=");
		if (financetpyenumber.contains(",")) financetpyenumber = StringUtils.substringBefore(financetpyenumber, ",");
		int fnumber = 0;
		try {
			// substringAfter returns an empty string when "fintype=" is absent, so a parameter
			// such as "fintype: 7" passes the contains check but fails here and yields null, like
			// "fintype=abc".
			fnumber = new Integer(financetpyenumber.trim());
		} catch (final NumberFormatException ex) {
			return null;
		}

		// Nummer des Finanzdienstleisters auslesen
		final FinanceType fintype = (FinanceType) FinanceTypeDao.getInstance().readByNumber(appctx, fnumber);

		return fintype;
	}

	@Override
	public PeripheralEquipmentDevice[] getAllHotelInterfaces(final ApplicationContext appctx) {
		// Collects the devices that pass every filter below, in the order readAll returned them.
		final ArrayList<PeripheralEquipmentDevice> hoteldevice = new ArrayList<PeripheralEquipmentDevice>();

		// alle Hardware Interfaces laden
		final PeripheralEquipmentDevice[] alldevice = (PeripheralEquipmentDevice[]) ((DataAccessObject) ApplicationController.getInstance()
						.getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readAll(appctx, null);

		// interfacetypen der hardware interfaces durchsehen
		for (final PeripheralEquipmentDevice dev : alldevice) {
			// hotelver unterbindung ?
			if (dev.getPeripheralEquipmentType().getSoftwareInterfaceType() != SoftwareInterfaceType.HOTEL) continue;

			// parameter auslesen
			final String params = dev.getParameters();
			// kein parameter mitgegeben
			if (params == null || !params.contains("fintype")) continue;
			// Same parsing as getFinanceType; a device whose number cannot be parsed, or whose
			// finance type is not found, is skipped instead of ending the scan.
			String financetpyenumber = StringUtils.substringAfter(params, "fintype=");
			if (financetpyenumber.contains(",")) financetpyenumber = StringUtils.substringBefore(financetpyenumber, ",");
			int fnumber = 0;
			try {
				fnumber = new Integer(financetpyenumber.trim());
			} catch (final NumberFormatException ex) {
				continue;
			}
			final FinanceType fintype = (FinanceType) FinanceTypeDao.getInstance().readByNumber(appctx, fnumber);
			// keinen finanztype gefunden
			if (fintype == null) continue;

			// alle finanzdienstleister durchlaufen
			final Collection<FinancialServiceProvider> colltype = fintype.getFinancialserviceProviders();
			// The device is added at the first active provider and the loop stops, so it appears
			// once even with several active providers; a device with none is left out.
			for (final FinancialServiceProvider fsp : colltype) {
				if (fsp.isActive()) {
					hoteldevice.add(dev);
					break;
				}
			}
		}
		// alle aktiven devices sind nun in der liste
		return hoteldevice.toArray(new PeripheralEquipmentDevice[hoteldevice.size()]);
	}

	@Override
	public String[] getAllRooms(final ApplicationContext appctx, final PeripheralEquipmentDevice dev) {
		final StringBuilder sql = new StringBuilder();
		sql.append("SELECT DISTINCT room ");
		sql.append(" from Guests");
		sql.append(" where organization_id = :orgId and peripheralequipmentdevice_id = :periId");
		// DISTINCT gives each room of this device once, however many guests it holds.
		final List data = appctx.getPersistencySession().createNativeQuery(sql.toString())
						.setParameter("orgId", appctx.getOrganizationId()).setParameter("periId", dev.getId()).list();
		ArrayList<String> ret = new ArrayList<String>();
		if (data != null && !data.isEmpty()) {
			ret = new ArrayList<String>();
			for (final Iterator iterator = data.iterator(); iterator.hasNext();) {
				// Each row of the single-column query is cast to String; with no rows the result
				// is an empty array.
				final String r = (String) iterator.next();
				ret.add(r);
			}
		}
		return ret.toArray(new String[ret.size()]);
	}

	@Override
	public Guest[] getAllGuestInRooms(final ApplicationContext appctx, final String room, final PeripheralEquipmentDevice dev) {
		List<Guest> list = null;
		// A null room means all guests of the device; otherwise the room is an extra filter.
		if (room == null) {
			list = appctx.getPersistencySession()
							.createQuery("FROM Guest WHERE organization_id = :orgId AND peripheralequipmentdevice_id = :periId")
							.setParameter("orgId", appctx.getOrganizationId()).setParameter("periId", dev.getId()).list();
		} else {
			list = appctx.getPersistencySession()
							.createQuery(
											"FROM Guest WHERE organization_id = :orgId AND peripheralequipmentdevice_id = :periId AND room = :room")
							.setParameter("orgId", appctx.getOrganizationId()).setParameter("room", room).setParameter("periId", dev.getId()).list();
		}
		if (list == null) return null;
		return list.toArray(new Guest[list.size()]);
	}

	@Override
	public Guest newInstance(final ApplicationContext appctx, final PeripheralEquipmentDevice dev) {
		final GuestImpl guest = new GuestImpl();
		guest.setOrganization(appctx.getOrganization());
		guest.setPeripheraledevice(dev);
		// Id 0 marks the guest as not yet stored; saveGuest inserts only guests with this id.
		guest.setId(0);
		return guest;
	}

	@Override
	public Guest[] readAllGuests(final ApplicationContext appctx, final PeripheralEquipmentDevice dev) {
		final List<Guest> list = appctx.getPersistencySession()
						.createQuery("FROM Guest WHERE organization_id = :orgId AND peripheralequipmentdevice_id = :periId")
						.setParameter("orgId", appctx.getOrganizationId()).setParameter("periId", dev.getId()).list();
		return list.toArray(new Guest[list.size()]);
	}

	private Guest readGuestById(final ApplicationContext appctx, final int id) {
		final AmadeusPK pk = new AmadeusPK();
		pk.setAmadeusId(id);
		pk.setAmadeusOrganizationId(appctx.getOrganizationId());
		// The key pairs the id with the context's organization, so only a guest of that
		// organization is loaded.
		final Guest guest = (Guest) appctx.getPersistencySession().load(GuestImpl.class, pk);
		return guest;
	}

	@Override
	public Guest find(final ApplicationContext appctx, final String reservationId, final int periequipdevid) {
		final List<Guest> list = appctx.getPersistencySession()
						.createQuery(
										"FROM Guest WHERE organization_id = :orgId AND peripheralequipmentdevice_id = :periId and reservationnumber = :resnumber")
						.setParameter("orgId", appctx.getOrganizationId()).setParameter("resnumber", reservationId)
						.setParameter("periId", periequipdevid).list();
		// No match gives null. If several guests share the reservation number, the first row is
		// returned, and the query sets no order.
		if (list == null || list.size() == 0) return null;
		return list.get(0);
	}

	@Override
	public void saveGuest(final ApplicationContext appctx, final Guest guest) {
		// A guest with any other id is left as it is; nothing is written for it.
		if (guest.getId() == 0) {
			((GuestImpl) guest).setId(getNextAvailableId(appctx));
			// The insert goes through native SQL, not the session. The guest name is cut to its
			// first 59 characters by StringUtils.substring, which also accepts null and shorter
			// names, and the status is stored as its enum name.
			final boolean inserted = 1 == appctx
							.getPersistencySession()
							.createNativeQuery(
											"INSERT INTO Guests (id, version, organization_id, peripheralequipmentdevice_id, reservationnumber, reservationfrom, reservationuntil, room, guestname, reservationstatus)"
															+ "VALUES (:id,:verison, :organization, :devid, :resnumber, :from, :until, :room, :name, :status)")
							.setParameter("id", guest.getId()).setParameter("verison", guest.getVersion())
							.setParameter("organization", guest.getOrganization().getId())
							.setParameter("devid", guest.getPeripheraledevice().getId())
							.setParameter("resnumber", guest.getReservationnumber())
							.setParameter("from", guest.getResdateTimeFrom())
							.setParameter("until", guest.getResdateTimeUntil()).setParameter("room", guest.getRoom())
							.setParameter("name", StringUtils.substring(guest.getGuestname(), 0, 59))
							.setParameter("status", guest.getStatus().name()).executeUpdate();
		}
	}

	private int getNextAvailableId(final ApplicationContext appctx) {
		try {
			// Same first-gap search as for relations: with ids 1, 2, 5 the candidates are 3 and 6,
			// so the new guest gets 3.
			final List<BigInteger> result = appctx
							.getPersistencySession()
							.createNativeQuery(
											"SELECT s1.id + 1 as nextnumber"
															+ " FROM Guests s1 LEFT JOIN Guests s2 ON s1.id = s2.id - 1"
															+ " AND s1.organization_id = s2.organization_id WHERE s2.id IS NULL AND s1.organization_id = :orgId"
															+ " ORDER BY nextnumber ASC").setParameter("orgId", appctx.getOrganizationId())
							.setCacheable(false).list();
			final BigInteger nextnumber = result.isEmpty() ? null : result.get(0);
			// An organization without guests gives an empty list, so its first guest gets id 1; a
			// NoResultException also gives 1.
			return nextnumber != null ? nextnumber.intValue() : 1;
		} catch (final NoResultException exc) {
			return 1;
		}
	}

	@Override
	public void removeGuest(final ApplicationContext appctx, final Guest guest) {
		appctx.getPersistencySession().remove(guest);
	}

	@Override
	public void deleteAll(final ApplicationContext appctx, final PeripheralEquipmentDevice dev) {
		final StringBuilder sql = new StringBuilder();
		sql.append("delete from Guests ");
		sql.append(" where organization_id = :orgId and peripheralequipmentdevice_id = :periId");
		// Deletes every guest of the device in this organization with one native statement,
		// bypassing the session's entity handling.
		appctx
						.getPersistencySession().createNativeQuery(sql.toString())
						.setParameter("orgId", appctx.getOrganizationId()).setParameter("periId", dev.getId()).executeUpdate();
	}

	@Override
	public void insertAll(final ApplicationContext appctx, final PeripheralEquipmentDevice dev, final Guest[] guests) {
		// Each guest is passed through saveGuest, so only guests with id 0 are inserted, and each
		// receives its own id before the next one is saved.
		for (final Guest guest : guests) {
			saveGuest(appctx, guest);
		}
	}
}

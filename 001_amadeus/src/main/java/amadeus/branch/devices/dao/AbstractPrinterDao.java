/*
 * Saves and deletes device objects through the persistency session, beginning a transaction only
 * when none is active and then committing or rolling back only that one. save accepts any
 * AbstractDeviceImpl: a new device first gets a saved DeviceId and a default profile built from
 * that id, then the device itself is saved. delete accepts only PrinterDeviceImpl and removes the
 * device, its active profile and a DeviceId. Subclasses supply getImplementationClass, which
 * delete uses to load the entity.
 */
package amadeus.branch.devices.dao;

import amadeus.branch.devices.impl.AbstractDeviceImpl;
import amadeus.branch.devices.impl.DeviceId;
import amadeus.branch.devices.impl.DeviceProfileImpl;
import amadeus.branch.devices.impl.PrinterDeviceImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.DomainObject;
import amadeus.common.dao.AbstractDataAccessObject;

public abstract class AbstractPrinterDao extends AbstractDataAccessObject {

	public boolean save(final ApplicationContext appctx, final DomainObject obj) {
		if (obj instanceof AbstractDeviceImpl) {
			AbstractDeviceImpl dev = (AbstractDeviceImpl) obj;
			// An id of 0 marks an unsaved device, which first gets its DeviceId and default profile;
			// an existing device is saved as it is.
			boolean isNew = (obj.getId() == 0);
			// When the caller already holds a transaction, this method joins it and leaves commit
			// and rollback to the caller; ownTx makes the success and failure paths act only on a
			// transaction begun here.
			boolean ownTx = ! appctx.getPersistencySession().isTransactionActive();

			try { if (ownTx) appctx.getPersistencySession().beginTransaction();
				if (isNew) {
					// Creating device id and profile id for the new device.
					DeviceId devid = new DeviceId();
					devid.setOrganizationId(obj.getOrganization().getId());
					// The DeviceId is saved before the profile is built, and its id is read only
					// after that save; an id of 17 gives the profile the name "DefaultProfile_17"
					// and the number 17.
					appctx.getPersistencySession().save(devid);
					
					DeviceProfileImpl profile = new DeviceProfileImpl();
					profile.setName("DefaultProfile_" + devid.getId());
					profile.setNumber(devid.getId());
					profile.setDeviceId(devid);
					profile.setOrganization(obj.getOrganization());
					appctx.getPersistencySession().save(profile);
					
					// Setting them on the device
					dev.setDeviceId(devid.getId());
					dev.setActiveDeviceProfile(profile);
				}

				// Runs for new and existing devices alike; for a new one it comes after the id and
				// profile saves, so the device is saved already pointing at both.
				appctx.getPersistencySession().save(dev);

				if (ownTx) appctx.getPersistencySession().commitTransaction();
				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
				if (ownTx) appctx.getPersistencySession().rollbackTransaction();
				return false;
			}
		} else {
			return false;
		}
	}

	public boolean delete(final ApplicationContext appctx, final DomainObject obj) {

		// Any other type, including other AbstractDeviceImpl kinds that save accepts, gets false
		// without touching the session.
		if (!(obj instanceof PrinterDeviceImpl)) return false;
		
		boolean ownTx = ! appctx.getPersistencySession().isTransactionActive();
		try { if (ownTx) appctx.getPersistencySession().beginTransaction();

			// The entity is reloaded through the session by id; if getImplementationClass does not
			// give a PrinterDeviceImpl, the cast below throws and the catch returns false.
			DomainObject dob = (DomainObject) appctx.getPersistencySession().load(getImplementationClass(), obj.getId());
			DeviceId devid = (DeviceId) appctx.getPersistencySession().load(DeviceId.class, obj.getId());
			PrinterDeviceImpl prit = (PrinterDeviceImpl) dob;
						
			// The device is removed first, then its active profile, then the DeviceId.
			appctx.getPersistencySession().remove(dob);
			appctx.getPersistencySession().remove(prit.getActiveDeviceProfile());
			appctx.getPersistencySession().remove(devid);
		
			if (ownTx) appctx.getPersistencySession().commitTransaction();
			return true;
		} catch (Exception ex) {
			if (ownTx) appctx.getPersistencySession().rollbackTransaction();
			ex.printStackTrace();
			return false;
		}

	}
	
}

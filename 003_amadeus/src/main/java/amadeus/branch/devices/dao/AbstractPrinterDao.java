/*
 * Persists devices together with the DeviceId and profile rows they depend on. A new device first
 * gets a DeviceId for its organization, then a default profile keyed to that id, and is then
 * stored pointing at both; delete removes the device, its active profile and the DeviceId. Each
 * operation joins an active transaction or runs its own, and reports failure as false instead of
 * throwing.
 */
package amadeus.branch.devices.dao;

import amadeus.branch.devices.impl.AbstractDeviceImpl;
import amadeus.branch.devices.impl.DeviceId;
import amadeus.branch.devices.impl.DeviceProfileImpl;
import amadeus.branch.devices.impl.PrinterDeviceImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.DomainObject;
import amadeus.common.dao.AbstractDataAccessObject;

/**
 * Abstract data access object for hierarchy for Device implementation classes.
 * 
 * @see DataAccessObject
 * 
 */
public abstract class AbstractPrinterDao extends AbstractDataAccessObject {

	@Override
	public boolean save(ApplicationContext appctx, DomainObject obj) {
		if (obj instanceof AbstractDeviceImpl) {
			AbstractDeviceImpl dev = (AbstractDeviceImpl) obj;
			// An id of 0 marks an object never stored, and only such objects get the extra
			// DeviceId and profile rows.
			boolean isNew = obj.getId() == 0;
			// Only a transaction started here is committed or rolled back here; an outer one is
			// left for its owner to finish.
			boolean ownTx =!  appctx.getPersistencySession().isTransactionActive();
			try {
				if (ownTx)
					appctx.getPersistencySession().beginTransaction();
				if (isNew) {
					DeviceId devid = new DeviceId();
					devid.setOrganizationId(obj.getOrganization().getId());
					appctx.getPersistencySession().save(devid);

					DeviceProfileImpl  profile = new DeviceProfileImpl();
					// The id is read after devid is saved, so a DeviceId whose id comes back as 42
					// yields profile "DefaultProfile_42" with number 42.
					profile.setName("DefaultProfile_" + devid.getId());
					profile.setNumber(devid.getId());
					profile.setDeviceId(devid);
					profile.setOrganization(obj.getOrganization());
					appctx.getPersistencySession().save(profile);

					dev.setDeviceId(devid.getId());
					dev.setActiveDeviceProfile(profile);
				}
				appctx.getPersistencySession().save(dev);
				if (ownTx)
					appctx.getPersistencySession().commitTransaction();

				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
				if (ownTx)
					appctx.getPersistencySession().rollbackTransaction();
				return false;
			}
		}
		
		// Anything that is not an AbstractDeviceImpl is refused without touching the session.
		return false;	
	}


	@Override
	public boolean delete(ApplicationContext appctx, DomainObject obj) {

		// Only PrinterDeviceImpl objects are deleted; any other type returns false.
		if (!(obj instanceof PrinterDeviceImpl))
			return false;

		boolean ownTx = !appctx.getPersistencySession().isTransactionActive();
		try {
			if (ownTx)
				appctx.getPersistencySession().beginTransaction();
			
			DomainObject dob = (DomainObject) appctx.getPersistencySession().load(getImplementationClass(), obj.getId());
			DeviceId devid = (DeviceId) appctx.getPersistencySession().load(DeviceId.class, obj.getId());
			PrinterDeviceImpl prit = (PrinterDeviceImpl) dob;
			appctx.getPersistencySession().remove(dob);
			appctx.getPersistencySession().remove(prit.getActiveDeviceProfile());
			appctx.getPersistencySession().remove(devid);
			if (ownTx)
				appctx.getPersistencySession().commitTransaction();

			return true;
		} catch (Exception ex) {

			if (ownTx)
				appctx.getPersistencySession().rollbackTransaction();
			ex.printStackTrace();
			return false;
		}
	}
}

/*
 * Loads peripheral equipment types through HQL on the master persistency session, either all of
 * them or one looked up by number or id. Each method opens a session, runs one query, closes the
 * session and returns the result. Every query is marked cacheable, so Hibernate may serve repeated
 * reads from its query cache.
 */
package amadeus.types.peripheralequipment.impl;

import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.persistency.PersistencySessionV2;
import amadeus.types.peripheralequipment.PeripheralEquipmentManager;
import amadeus.types.peripheralequipment.PeripheralEquipmentType;

import java.lang.reflect.Array;
import java.util.List;

import org.hibernate.HibernateException;

public final class PeripheralEquipmentManagerImpl implements PeripheralEquipmentManager {

	/**
	 * Created when the class loads and handed out by getInstance; the private constructor keeps
	 * other instances from being made.
	 */
	private static PeripheralEquipmentManagerImpl instance = new PeripheralEquipmentManagerImpl();

	private PeripheralEquipmentManagerImpl() {
	}

	public static PeripheralEquipmentManager getInstance() {
		return instance;
	}

	@Override
	public PeripheralEquipmentType[] readAll(ApplicationContext appctx) {
		PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
		List<?> list = ps.createQuery("from PeripheralEquipmentType").setCacheable(true).list();
		ApplicationController.getInstance().closeMasterPersistencySession(ps);

		// The target array is sized to the list, so toArray fills it exactly, and no rows give a
		// zero-length array; query errors are not caught here.
		return (PeripheralEquipmentType[]) list.toArray((PeripheralEquipmentType[]) Array.newInstance(PeripheralEquipmentType.class, list.size()));
	}

	@Override
	public PeripheralEquipmentType readByNumber(ApplicationContext appctx, int number) {
		try {
			PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
			// uniqueResult yields null when no row matches and throws a HibernateException when
			// several rows do, which the catch below turns into a null result.
			PeripheralEquipmentType type = (PeripheralEquipmentType) ps.createQuery("from PeripheralEquipmentType where number = :number").setParameter("number",
					Integer.valueOf(number)).setCacheable(true).uniqueResult();
			ApplicationController.getInstance().closeMasterPersistencySession(ps);

			return type;
		} catch (HibernateException exc) {
		}

		return null;
	}

	@Override
	public PeripheralEquipmentType read(int id) {
		try {
			PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
			PeripheralEquipmentType ttype = (PeripheralEquipmentType) ps.createQuery("from PeripheralEquipmentType  where id = :id").setParameter("id",
					Integer.valueOf(id)).setCacheable(true).uniqueResult();
			ApplicationController.getInstance().closeMasterPersistencySession(ps);

			return ttype;
		} catch (HibernateException exc) {
		}

		return null;
	}
}

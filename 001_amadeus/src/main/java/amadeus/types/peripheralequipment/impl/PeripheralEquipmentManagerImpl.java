/*
 * Reads peripheral equipment types through one shared instance. Each method takes the master
 * persistence session from ApplicationController, runs one HQL query marked cacheable, closes the
 * session and returns the result. readAll lets query errors propagate. The single-record lookups
 * catch HibernateException and return null.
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
	 * Created eagerly when the class loads, so getInstance needs no locking.
	 */
	private static PeripheralEquipmentManagerImpl instance = new PeripheralEquipmentManagerImpl();

	private PeripheralEquipmentManagerImpl() {

		super();
	}

	/**
	 * Liefert die einzige Instanz dieser Klasse.
	 *
	 * @return Instanz des PeripheralEquipmentManagers
	 */
	public static PeripheralEquipmentManager getInstance() {

		return instance;
	}

	@Override
	public PeripheralEquipmentType[] readAll(ApplicationContext appctx) {

		final PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
		// setCacheable lets Hibernate's query cache answer repeated queries.
		final List<?> list = ps.createQuery("from PeripheralEquipmentType").setCacheable(true).list();
		ApplicationController.getInstance().closeMasterPersistencySession(ps);
		// The array is created with the list's size, so toArray fills it instead of allocating
		// another. An empty table gives an empty array.
		return list.toArray((PeripheralEquipmentType[]) Array.newInstance(PeripheralEquipmentType.class, list.size()));
	}

	@Override
	public PeripheralEquipmentType readByNumber(ApplicationContext appctx, int number) {

		try {
			final PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
			// uniqueResult gives null when no row has the number. It throws a HibernateException
			// when several rows do, and the catch turns that into null as well.
			final PeripheralEquipmentType type = (PeripheralEquipmentType) ps
					.createQuery("from PeripheralEquipmentType where number = :number")
					.setParameter("number", Integer.valueOf(number)).setCacheable(true).uniqueResult();
			ApplicationController.getInstance().closeMasterPersistencySession(ps);
			return type;
		} catch (final HibernateException exc) {
			// Lesefehler: null liefern
		}
		return null;
	}

	@Override
	public PeripheralEquipmentType read(int id) {

		try {
			final PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
			// Looks up by id instead of number, with the same null result when nothing matches or
			// the read fails.
			final PeripheralEquipmentType ttype = (PeripheralEquipmentType) ps
					.createQuery("from PeripheralEquipmentType  where id = :id")
					.setParameter("id", Integer.valueOf(id)).setCacheable(true).uniqueResult();
			ApplicationController.getInstance().closeMasterPersistencySession(ps);
			return ttype;
		} catch (final HibernateException exc) {
			// Lesefehler: null liefern
		}
		return null;
	}

}

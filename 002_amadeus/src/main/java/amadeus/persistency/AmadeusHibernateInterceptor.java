/*
 * A single shared Hibernate interceptor passes each entity save on to registered hooks. Callers
 * get the one instance through getInstance and add or remove AmadeusOnSaveHook objects with
 * register and unregister. On each onSave from Hibernate, every hook is called in registration
 * order with the entity, its id and its property state before the EmptyInterceptor result is
 * returned.
 */
package amadeus.persistency;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.EmptyInterceptor;
import org.hibernate.type.Type;

public final class AmadeusHibernateInterceptor extends EmptyInterceptor {
	private static final long serialVersionUID = 1L;
	/**
	 * Created eagerly at class initialization, and the private constructor keeps it the only
	 * instance.
	 */
	private static AmadeusHibernateInterceptor instance = new AmadeusHibernateInterceptor();
	
	private AmadeusHibernateInterceptor() {
	}
	
	public static AmadeusHibernateInterceptor getInstance(){
		return instance;
	}
	
	/* (non-Javadoc)
	 * @see org.hibernate.EmptyInterceptor#onSave(java.lang.Object, java.io.Serializable, java.lang.Object[], java.lang.String[], org.hibernate.type.Type[])
	 */
	@Override
	public boolean onSave(Object entity, Serializable id, Object[] state,
			String[] propertyNames, Type[] types) {
		for (AmadeusOnSaveHook interceptor : onSaveInterceptors) {
			interceptor.onSave(entity, id, state, propertyNames, types);
		}
		
		// EmptyInterceptor's onSave returns false, so Hibernate is told the state was not
		// modified.
		return super.onSave(entity, id, state, propertyNames, types);
	}
	
	private final List<AmadeusOnSaveHook> onSaveInterceptors = new ArrayList<AmadeusOnSaveHook>();
	
	/**
	 * Registers the given hook.
	 * @param interceptor the hook
	 */
	public void register(AmadeusOnSaveHook interceptor){
		// The contains check skips a hook that is already registered, so a hook registered twice
		// still runs once per save.
		if(!this.onSaveInterceptors.contains(interceptor))
			synchronized(this.onSaveInterceptors){
				this.onSaveInterceptors.add(interceptor);
			}
	}
	
	/**
	 * Unregisters the given hook.
	 * @param interceptor the hook
	 */
	public void unregister(AmadeusOnSaveHook interceptor){
		if(this.onSaveInterceptors.contains(interceptor))
			synchronized(this.onSaveInterceptors){
				this.onSaveInterceptors.remove(interceptor);
			}
	}
	
	/**
	 * Hooks return nothing, so they cannot change what onSave reports to Hibernate.
	 */
	public static interface AmadeusOnSaveHook {
		public void onSave(Object entity, Serializable id, Object[] state,
				String[] propertyNames, Type[] types);
	}
	
}

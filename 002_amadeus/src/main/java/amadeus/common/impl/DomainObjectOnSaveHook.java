package amadeus.common.impl;

import amadeus.common.DomainObject;
import amadeus.persistency.AmadeusHibernateInterceptor;

import java.io.Serializable;

import org.hibernate.type.Type;

/**
 * <pre>
 * &lt;b&gt;File:&lt;/b&gt;          DomainObjectOnSaveHook.java
 * &lt;b&gt;Description:&lt;/b&gt;   Save hook that reports the insertion of domain objects.
 * </pre>
 */
public final class DomainObjectOnSaveHook implements AmadeusHibernateInterceptor.AmadeusOnSaveHook {

	/**
	 * Created eagerly at class load, so exactly one hook instance is ever registered.
	 */
	private static AmadeusHibernateInterceptor.AmadeusOnSaveHook instance = new DomainObjectOnSaveHook();

	private DomainObjectOnSaveHook() {
		//intentionally empty
	}

	public static AmadeusHibernateInterceptor.AmadeusOnSaveHook getInstance() {
		return instance;
	}

	/* (non-Javadoc)
	 * @see amadeus.persistency.AmadeusHibernateInterceptor$AmadeusOnSaveHook#onSave(java.lang.Object, java.io.Serializable, java.lang.Object[], java.lang.String[], org.hibernate.type.Type[])
	 */
	@Override
	public void onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types){

		// Only domain objects are reported; the interceptor may pass other entities too, which are
		// ignored here.
		if (entity instanceof DomainObject) {
			System.out.println("insert of "+entity.getClass().getCanonicalName());
		}
	}

}

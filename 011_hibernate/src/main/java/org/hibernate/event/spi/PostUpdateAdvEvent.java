/*
 * Post-update event that also keeps the indexes of the dirty properties, handing them both to the
 * parent constructor and to its own field for its getter.
 */
package org.hibernate.event.spi;

import java.io.Serializable;

import org.hibernate.persister.entity.EntityPersister;

public class PostUpdateAdvEvent extends PostUpdateEvent {

	
	private static final long serialVersionUID = 1L;
	
	private final int[] dirtProperties;
	
	public PostUpdateAdvEvent(
			Object entity, 
			Serializable id, 
			Object[] state, 
			Object[] oldState,
			EntityPersister persister, 
			EventSource source,
			final int[] dirtyProperties) {
		super(entity, id, state, oldState, dirtyProperties, persister, source);
		// Keeps the caller's array itself, not a copy.
		dirtProperties = dirtyProperties;
	}

	/**
	 * @return the dirtyProperties
	 */
	public int[] getDirtProperties() {
		return dirtProperties;
	}
	
	
}

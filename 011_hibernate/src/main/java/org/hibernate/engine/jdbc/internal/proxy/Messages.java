/*
 * Eclipse NLS fills the static message fields from a properties bundle when the class loads.
 */
package org.hibernate.engine.jdbc.internal.proxy;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "org.hibernate.engine.jdbc.internal.proxy.messages"; //$NON-NLS-1$
	/**
	 * Filled from the bundle entry keyed ErrorParameter.
	 */
	public static String ErrorParameter;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
}

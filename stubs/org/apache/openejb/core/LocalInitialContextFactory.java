/*
 * Stands in for the OpenEJB container's in-process JNDI context (AsqlWebService names this one):
 * it hands out the same beans as the client-side stand-in.
 */
package org.apache.openejb.core;

public class LocalInitialContextFactory extends org.apache.openejb.client.LocalInitialContextFactory {
}

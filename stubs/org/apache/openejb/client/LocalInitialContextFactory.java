/*
 * Stands in for the OpenEJB container's local JNDI context: the web classes look up their session
 * beans by name, and each lookup hands out a new bean, as the container does for stateful beans.
 */
package org.apache.openejb.client;

import amadeus.biz.session.AsqlAuthenticator;
import amadeus.biz.session.AsqlSession;
import amadeus.biz.session.WebSession;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class LocalInitialContextFactory implements InitialContextFactory {

  @Override
  public Context getInitialContext(final Hashtable<?, ?> environment) throws NamingException {
    return new InitialContext(true) {
      @Override
      public Object lookup(final String name) throws NamingException {
        if ("WebSessionRemote".equals(name)) {
          return new WebSession();
        }
        if ("AsqlSessionRemote".equals(name)) {
          return new AsqlSession();
        }
        if ("AsqlAuthenticatorRemote".equals(name)) {
          return new AsqlAuthenticator();
        }
        throw new NameNotFoundException(name);
      }
    };
  }
}

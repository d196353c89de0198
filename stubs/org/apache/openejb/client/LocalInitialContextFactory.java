/*
 * Stands in for the OpenEJB container's local JNDI context: the web classes look up their session
 * beans by name, and each lookup hands out a new bean, as the container does for stateful beans;
 * as there, calls into one bean run one at a time (a second call waits until the first returns).
 */
package org.apache.openejb.client;

import amadeus.biz.session.AsqlAuthenticator;
import amadeus.biz.session.AsqlAuthenticatorRemote;
import amadeus.biz.session.AsqlSession;
import amadeus.biz.session.AsqlSessionRemote;
import amadeus.biz.session.WebSession;
import amadeus.biz.session.WebSessionRemote;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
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
        // Only these three names resolve; OpenEJB's factory looks names up among the deployed
        // beans instead.
        if ("WebSessionRemote".equals(name)) {
          return bean(WebSessionRemote.class, new WebSession());
        }
        if ("AsqlSessionRemote".equals(name)) {
          return bean(AsqlSessionRemote.class, new AsqlSession());
        }
        if ("AsqlAuthenticatorRemote".equals(name)) {
          return bean(AsqlAuthenticatorRemote.class, new AsqlAuthenticator());
        }
        throw new NameNotFoundException(name);
      }
    };
  }

  private static Object bean(final Class<?> type, final Object bean) {
    return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
      @Override
      public synchronized Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        try {
          return method.invoke(bean, args);
        }
        catch (InvocationTargetException exc) {
          throw exc.getCause();
        }
      }
    });
  }
}

/*
 * Routes published events to observers registered under "subject.action" keys, where either part
 * may be the wildcard "*". On class initialization it loads every class named as a value in
 * mediator.properties, so those classes can attach themselves in their own static initializers.
 * publish collects matching observers from four keys and calls each one synchronously with the
 * event's context, id and params.
 */
package amadeus.mediator;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class Mediator implements BusinessService {

    /**
     * Declared before the static block, so it is already set when classes loaded there call
     * getInstance during Mediator's own initialization.
     */
    private static Mediator instance = new Mediator();

    private Mediator() {

    }

    public static Mediator getInstance() {
        return instance;
    }

    private final Map<String, List<Observer>> listeners = new HashMap<String, List<Observer>>();

    // Loads the observer classes listed in mediator.properties so their static initializers can attach them
    static {
        // Property keys are ignored and only the values are used, as class names. A missing
        // resource gives no properties, and classes that fail to load are skipped silently.
        try {
            Properties properties = getProperties("mediator.properties");
            Enumeration<Object> keys = properties.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                String className = (String) properties.get(key);

                try {
                    Class.forName(className);
                } catch (Exception exc) {
                }
            }
        } catch (Exception exc) {
        }
    }

    /**
     * The key is built by plain concatenation, for example attach("order", "*", o) registers o
     * under "order.*". An observer already present under that key is not added again.
     */
    public void attach(String subject, String action, Observer observer) {
        String key = subject + "." + action;
        List<Observer> clients = listeners.get(key);

        if (clients == null) {
            clients = new ArrayList<Observer>();
            listeners.put(key, clients);
        }

        if (!clients.contains(observer)) {
            clients.add(observer);
        }
    }

    /**
     * Removes the observer only from the exact key given. Registrations under other keys,
     * including wildcard ones, stay.
     */
    public void detach(String subject, String action, Observer observer) {
        String key = subject + "." + action;
        List<Observer> clients = listeners.get(key);
        if (clients != null && clients.contains(observer)) {
            clients.remove(observer);
        }
    }

    public void publish(ApplicationContext appctx, String subject, String action, String id, Map<String, Object> params) {
        // Observers are called in this order: exact match, then any action for the subject, then
        // any subject for the action, then fully wildcard. An observer registered under two
        // matching keys is called twice.
        List<Observer> clients = new ArrayList<Observer>();

        merge(subject, action, clients);
        merge(subject, "*", clients);
        merge("*", action, clients);
        merge("*", "*", clients);

        for (Observer observer : clients) {
            observer.update(appctx, subject, action, id, params);
        }
    }

    private void merge(String subject, String action, List<Observer> clients) {
        List<Observer> list = listeners.get(subject + "." + action);
        if (list != null) clients.addAll(list);
    }

    /**
     * The name is resolved relative to the Mediator class's package. On a read error, whatever was
     * loaded so far is returned.
     */
    private static Properties getProperties(String propertiesFile) {
        Properties props = new Properties();
        InputStream is = null;

        try {
            is = Mediator.class.getResourceAsStream(propertiesFile);
            if (is != null) props.load(is);
        } catch (FileNotFoundException exc) {
            exc.printStackTrace();
        } catch (IOException exc) {
            exc.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException exc) {
                    exc.printStackTrace();
                }
            }
        }

        return props;
    }
}

package amadeus.biz.replication.rest.code.impl;

import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Named by jaxb.properties of the interface package: the public ObjectFactory there names only
 * interfaces, so a context asked for it is built from the ObjectFactory of this package, which
 * names the implementation beans, by the JAXB provider on the class path.
 */
public class JAXBContextFactory
{
    private static final String DOT_OBJECT_FACTORY = ".ObjectFactory";
    private static final String IMPL_DOT_OBJECT_FACTORY = ".impl.ObjectFactory";

    /**
     * Only classes named ObjectFactory outside an impl package are swapped; every other class is
     * passed through as given. For example, a.b.ObjectFactory becomes a.b.impl.ObjectFactory. The
     * swaps go into the copy r, so the caller's array is left unchanged.
     */
    public static JAXBContext createContext(Class<?>[] classes, Map<String, ?> properties) throws JAXBException
    {
        Class<?>[] r = new Class<?>[classes.length];
        boolean modified = false;
        for (int i = 0; i < r.length; i++) {
            String name = classes[i].getName();
            r[i] = classes[i];
            // The second test stops an impl ObjectFactory from being mapped on to a nonexistent
            // .impl.impl.ObjectFactory.
            if (name.endsWith(DOT_OBJECT_FACTORY) && !name.endsWith(IMPL_DOT_OBJECT_FACTORY)) {
                name = name.substring(0, name.length() - DOT_OBJECT_FACTORY.length()) + IMPL_DOT_OBJECT_FACTORY;
                try {
                    // The class is loaded and initialised through the original class's loader, so
                    // both classes must be visible to that loader.
                    r[i] = Class.forName(name, true, classes[i].getClassLoader());
                } catch (ClassNotFoundException e) {
                    throw new JAXBException(e);
                }
                modified = true;
            }
        }
        // An empty array also ends here, because nothing was swapped.
        if (!modified) {
            // without a public ObjectFactory the provider would come back here again
            throw new JAXBException("No JAXB provider to delegate to");
        }
        // The properties are handed on unchanged.
        return JAXBContext.newInstance(r, properties);
    }

}

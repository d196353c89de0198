/*
 * Converts XML bytes into a Documentdesign tree and back, using JAXB over the generated classes in
 * the code package. One shared instance builds a context, an unmarshaller and a marshaller on
 * first use and keeps them. Both public conversion methods are synchronized on that instance.
 * Reading goes through a StAX reader with DTDs and external entities switched off. Writing wraps
 * the tree in a design element with the vendor prefix. Any failure comes back as null rather than
 * as an exception.
 */
package amadeus.biz.replication.rest.design;

import amadeus.biz.replication.rest.design.code.Documentdesign;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public final class DesignTool
{
    /**
     * Created eagerly, and the constructor is private, so getInstance is the only way to reach the
     * cached JAXB objects.
     */
    private static final DesignTool INSTANCE = new DesignTool();

    /**
     * Context, unmarshaller and marshaller are created lazily on first use and then reused; they
     * are only used from the synchronized conversion methods, so one thread uses them at a time.
     */
    private JAXBContext jaxbContext = null;
    private Unmarshaller jaxbUnmarshaller = null;
    private Marshaller jaxbMarshaller = null;
    private final QName qnameDesign;

    private DesignTool()
    {
        // Root element name used by toXml; the namespace and the "vendor" prefix match the
        // package's XmlSchema and XmlNs declarations.
        qnameDesign = new QName("http://www.design-vendor.example/design", "design", "vendor");
    }

    public static DesignTool getInstance()
    {
        return INSTANCE;
    }

    private JAXBContext getContext()
    {
        // Built from the code package's ObjectFactory; if creation fails the field stays null, so
        // the next call tries again.
        if (jaxbContext == null)
        {
            try
            {
                jaxbContext = JAXBContext.newInstance("amadeus.biz.replication.rest.design.code");
            }
            catch (JAXBException e)
            {
                return null;
            }
        }

        return jaxbContext;
    }

    private Unmarshaller getUnmarshaller()
    {
        if (jaxbUnmarshaller == null)
        {
            try
            {
                jaxbUnmarshaller = getContext().createUnmarshaller();
            }
            catch (JAXBException e)
            {
                return null;
            }
        }

        return jaxbUnmarshaller;
    }

    private Marshaller getMarshaller()
    {
        if (jaxbMarshaller == null)
        {
            try
            {
                jaxbMarshaller = getContext().createMarshaller();

                // Compact UTF-8 output; JAXB_SCHEMA_LOCATION writes this value as an
                // xsi:schemaLocation attribute on the root.
                jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
                jaxbMarshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
                jaxbMarshaller.setProperty(Marshaller.JAXB_SCHEMA_LOCATION, "http://www.design-vendor.example/design");
            }
            catch (JAXBException e)
            {
                return null;
            }
        }

        return jaxbMarshaller;
    }

    @SuppressWarnings("unchecked")
    public synchronized Documentdesign fromXml(byte[] xml)
    {
        ByteArrayInputStream xmlStream = new ByteArrayInputStream(xml);

        try
        {
            // no DTDs or external entities in incoming documents
            XMLInputFactory inputFactory = XMLInputFactory.newFactory();
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            XMLStreamReader xmlReader = inputFactory.createXMLStreamReader(xmlStream);

            // ObjectFactory declares design through XmlElementDecl, so the unmarshaller returns a
            // JAXBElement wrapper rather than a bare Documentdesign.
            JAXBElement<Documentdesign> jaxbElem = (JAXBElement<Documentdesign>) getUnmarshaller().unmarshal(xmlReader);

            return jaxbElem.getValue();
        }
        catch (JAXBException | XMLStreamException e)
        {
            // Malformed input gives null, so callers must check the result.
            return null;
        }
    }

    public synchronized byte[] toXml(Documentdesign design)
    {
        // Initial buffer of 1 MiB (1024 * 1024 bytes); it grows if the XML is larger.
        ByteArrayOutputStream out = new ByteArrayOutputStream(1024 * 1024);

        // Documentdesign has no root-element annotation, so it must be given an element name
        // before marshalling.
        JAXBElement<Documentdesign> jaxbElem = new JAXBElement<Documentdesign>(qnameDesign, Documentdesign.class, design);

        try
        {
            getMarshaller().marshal(jaxbElem, out);
            return out.toByteArray();
        }
        catch (JAXBException e)
        {
            return null;
        }
    }

}

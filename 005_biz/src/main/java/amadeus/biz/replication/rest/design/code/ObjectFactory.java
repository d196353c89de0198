/*
 * Registry that JAXB reads when DesignTool builds its context from this package. It creates the
 * three design types and, through createDesign, declares the root element design in the vendor
 * namespace wrapping a Documentdesign.
 */
package amadeus.biz.replication.rest.design.code;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory
{

    private final static QName _Design_QNAME = new QName("http://www.design-vendor.example/design", "design");

    public ObjectFactory()
    {
    }

    public Documentdesign createDocumentdesign()
    {
        return new Documentdesign();
    }

    public Documentsection createDocumentsection()
    {
        return new Documentsection();
    }

    public Documentformat createDocumentformat()
    {
        return new Documentformat();
    }

    @XmlElementDecl(namespace = "http://www.design-vendor.example/design", name = "design")
    public JAXBElement<Documentdesign> createDesign(Documentdesign value)
    {
        // The null scope makes design a global element, so it can serve as a document root.
        return new JAXBElement<Documentdesign>(_Design_QNAME, Documentdesign.class, null, value);
    }

}

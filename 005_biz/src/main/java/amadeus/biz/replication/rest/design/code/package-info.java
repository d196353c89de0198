/**
 * Places every element of these types in the design namespace, qualified, and writes it with the
 * prefix vendor.
 */
@XmlSchema(namespace = "http://www.design-vendor.example/design", xmlns = @XmlNs(prefix = "vendor", namespaceURI = "http://www.design-vendor.example/design"), elementFormDefault = XmlNsForm.QUALIFIED)
package amadeus.biz.replication.rest.design.code;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;

/*
 * Turns a MasterData object into indented UTF-8 XML bytes, wrapped in a JAXBElement with the fixed
 * element name Masterdata. The JAXBContext and the Marshaller are created on first use and then
 * reused by the singleton, so marshal relies on getMarshaller, which relies on getContext.
 * getSectionData returns an empty string.
 */
package amadeus.branch.documents.sectiongenerators.bill;

import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.impl.DocumentSection;
import amadeus.common.ApplicationContext;
import amadeus.common.exceptions.AmadeusConfigurationException;
import amadeus.qnips.masterdata.MasterData;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

public class QaCodeGenerator
{
	private static final QaCodeGenerator INSTANCE = new QaCodeGenerator();
	private Marshaller jaxbMarshaller = null;
	private JAXBContext jaxbContext = null;
	/**
	 * Element name Masterdata in a fixed namespace with an empty prefix, used for every marshalled
	 * root.
	 */
	private final QName qname = new QName("http://www.software-vendor.example/qnipsdocument/", "Masterdata", "");
	private QaCodeGenerator()
	{
		// singleton
	}
	public static QaCodeGenerator getInstance()
	{
		return INSTANCE;
	}

	public String getSectionData(ApplicationContext appctx, Document document, DocumentSection docsec, Map<String, Object> params, boolean applyFormats)
	{
		// section output is disabled, always empty
		if (String.valueOf("").equals(String.valueOf("")))
			return String.valueOf("");
		TableHeader tableheader = (TableHeader) params.get("table");
		TableData[] data = (TableData[]) params.get("data");

		if (tableheader == null)
			throw new AmadeusConfigurationException("Create Bill Error no TableHeader received!");
		if (data == null)
		{
			data = tableheader.getData(appctx);
		}

		return String.valueOf("");
	}


	private JAXBContext getContext() throws JAXBException
	{
		if (jaxbContext == null)
		{
			// The context is built from the package amadeus.qnips.masterdata, which JAXB reads as
			// a context path.
			jaxbContext = JAXBContext.newInstance("amadeus.qnips.masterdata");
		}
		return jaxbContext;
	}

	public byte[] marshal(MasterData masterdata)
	{
		// Initial buffer of 1 MiB; the stream grows beyond it if needed.
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024 * 1024);
		JAXBElement<MasterData> jaxbElem = new JAXBElement<MasterData>(qname, MasterData.class, masterdata);
		try
		{
			getMarshaller().marshal(jaxbElem, out);
			return out.toByteArray();
		}
		catch (JAXBException e)
		{
			// On a JAXBException the stack trace is printed and null is returned, so callers must
			// handle null.
			e.printStackTrace();
		}
		return null;

	}

	private Marshaller getMarshaller() throws JAXBException
	{
		if (jaxbMarshaller == null)
		{
			jaxbMarshaller = getContext().createMarshaller();
			// Formatted output adds line breaks and indentation, and the encoding is set to UTF-8.
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			jaxbMarshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
		}
		return jaxbMarshaller;
	}
}

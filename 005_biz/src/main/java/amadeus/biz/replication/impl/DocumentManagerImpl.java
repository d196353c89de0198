/*
 * Moves the section and format layout of a document to and from an XML design that DesignTool
 * serialises and parses. exportDocument reads the document's sections and their formats with JDBC
 * queries through the persistency session of the given ApplicationContext, and fills a
 * Documentdesign with sort positions, section numbers and escaped format text. importDocument
 * parses such a design and checks that its type matches the document. It then deletes the
 * document's current sections and rebuilds them from the section numbers, creating one Format per
 * entry. Both methods work on the session of appctx and flush after each change.
 */
package amadeus.biz.replication.impl;

import amadeus.biz.replication.DocumentManager;
import amadeus.biz.replication.rest.design.DesignTool;
import amadeus.biz.replication.rest.design.code.Documentdesign;
import amadeus.biz.replication.rest.design.code.Documentformat;
import amadeus.biz.replication.rest.design.code.Documentsection;
import amadeus.biz.replication.rest.design.code.ObjectFactory;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.Format;
import amadeus.branch.documents.FormatManager;
import amadeus.branch.documents.Section;
import amadeus.branch.documents.dao.DocumentDao;
import amadeus.branch.documents.dao.FormatDao;
import amadeus.branch.documents.dao.SectionDao;
import amadeus.branch.documents.impl.DocumentSection;
import amadeus.branch.documents.impl.FormatImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;

import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

public final class DocumentManagerImpl 
	implements DocumentManager {
	
	private static final DocumentManagerImpl INSTANCE = new DocumentManagerImpl();

    private DocumentManagerImpl() {
        // Singleton-Konstruktor
    }
    
    public static DocumentManagerImpl getInstance() {
        return INSTANCE;
    }

	@Override
	public byte[] exportDocument(ApplicationContext appctx, Document document) {
		// A null document gives null, not an empty design.
		if (document == null)
			return null;
		
		ObjectFactory factory = new ObjectFactory();
		
		Documentdesign xmlDesign = factory.createDocumentdesign();
		xmlDesign.setType(document.getDocumentType().name());

		// copy all sections to documentdesign
		int sectionSort = 0;
		// Sort values count positions in query order starting at 0, so stored sort numbers 10, 20
		// and 30 are exported as 0, 1 and 2.
		int formatSort = 0;
		// Each row holds the DocumentSection id at index 0, which the format query below uses, and
		// the section number at index 1, which the import uses to find the section again.
		List<List<Object>> sections = appctx.getPersistencySession().executeJdbcQueryArray("SELECT " +
				"documentsection.id, sections.number FROM DocumentSection documentsection " +
				"JOIN Sections sections ON (documentsection.section_id = sections.id) AND (documentsection.organization_id = sections.organization_id) " +
				"WHERE (documentsection.organization_id = " + appctx.getOrganizationId() + ") AND " +
				"documentsection.document_id = " + document.getId() + " " +
				"ORDER BY documentsection.sectionsortnumber ASC");

		for (List<Object> section : sections) {
			Documentsection xmlSection = factory.createDocumentsection();
			
			xmlDesign.getSection().add(xmlSection);
			xmlSection.setSort(sectionSort);
			xmlSection.setNumber((Integer)section.get(1));
			
			System.out.println("SECTION " + xmlSection.getSort() + " - " + xmlSection.getNumber());
			
			// Format positions restart at 0 for each section.
			formatSort = 0;
			
			// Rows hold criteria, format text and font size at indexes 0, 1 and 2, in stored sort
			// order.
			List<List<Object>> formats = appctx.getPersistencySession().executeJdbcQueryArray("SELECT " +
					"criteria, formats, fontsize FROM Formats WHERE " +
					"organization_id = " + appctx.getOrganizationId() + " AND " +
			        "document_section_id = " + (Integer)section.get(0) + " " +
			        "ORDER BY sortnumber ASC;");
			
			// and now write every format...
			for (List<Object> format : formats) {
				Documentformat xmlFormat = factory.createDocumentformat();
				
				xmlSection.getFormat().add(xmlFormat);
				
				xmlFormat.setSort(formatSort);
				xmlFormat.setFontsize((Integer)format.get(2));
				// Criteria and format text are XML-escaped here and unescaped again by
				// importDocument.
				xmlFormat.setCriteria(StringEscapeUtils.escapeXml((String)format.get(0)));
				xmlFormat.setDataset(StringEscapeUtils.escapeXml((String)format.get(1)));
				
				formatSort++;
				
				System.out.println("FORMAT " + xmlFormat.getSort() + " - " + xmlFormat.getCriteria() + "\n" +
						xmlFormat.getDataset());
			}
			
			sectionSort++;
		}

		// create xml-stream and return it...
		return DesignTool.getInstance().toXml(xmlDesign);
	}

	/**
	 * Returns false and changes nothing when the design cannot be parsed or its type differs from
	 * the document's type, compared ignoring case.
	 */
	@Override
	public boolean importDocument(ApplicationContext appctx, Document document, byte[] design) {
		
		Documentdesign xmlDesign = DesignTool.getInstance().fromXml(design);
		
		if (xmlDesign == null || !document.getDocumentType().name().equalsIgnoreCase(xmlDesign.getType())) {
			return false;
		}
		
		// first remove all old documentsections
		for (DocumentSection docsec : document.getSections()) {
			// Each old DocumentSection is removed and flushed before the collection is cleared, so
			// its rows are deleted before the new sections for the same document are written.
			appctx.getPersistencySession().remove(docsec);
			appctx.getPersistencySession().flush();
		}
		
		document.getSections().clear();
		DocumentDao.getInstance().save(appctx, document);
		appctx.getPersistencySession().flush();
		
		// now add all sections and format entries...
		for (Documentsection xmlSection : xmlDesign.getSection()) {
			// A section number with no match is dropped, together with all its formats, without an
			// error.
			Section section = (Section)SectionDao.getInstance().readByNumber(appctx, xmlSection.getNumber());
			
			if (section != null) {
				// The new DocumentSection is saved and flushed first because newFormat receives it
				// as the owner of the formats that follow.
				DocumentSection docsec = document.addSection(section);
				docsec.setSectionSortNumber(xmlSection.getSort());
				appctx.getPersistencySession().save(docsec);
				appctx.getPersistencySession().flush();
				
				// add all format entries...
				for (Documentformat xmlFormat : xmlSection.getFormat()) {
					// The casts below require the manager to return a FormatImpl, otherwise they
					// throw ClassCastException.
					Format format = ((FormatManager)ApplicationController.getInstance()
							.getBusinessService(appctx, "FormatManager")).newFormat(appctx, document, docsec);
					               
					// Line breaks in the dataset become CRLF before unescaping, and the exported
					// sort position becomes the order number.
					format.setFontSize(xmlFormat.getFontsize());
					((FormatImpl)format).setCriteriaXml(StringEscapeUtils.unescapeXml(xmlFormat.getCriteria()));
					((FormatImpl)format).setFormats(StringEscapeUtils.unescapeXml(xmlFormat.getDataset().replace("\n", "\r\n")));
					((FormatImpl)format).setOrderNumber(xmlFormat.getSort());
					
					FormatDao.getInstance().save(appctx, format);
					appctx.getPersistencySession().flush();
				}
			}
		}
		
		// finally, save the document
		DocumentDao.getInstance().save(appctx, document);
		appctx.getPersistencySession().flush();
		
		return true;
	}

}

package amadeus.branch.documents.impl;

import amadeus.branch.documents.Document;
import amadeus.branch.documents.Section;
import amadeus.common.impl.AmadeusPK;
import amadeus.persistency.AmadeusHibernateInterceptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Binds a Section to a Document. The section sort number gives the order in
 * which the sections appear in the Document.
 */
@Entity(name = "DocumentSection")
@Table(name = "DocumentSection")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public final class DocumentSection implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Sorts the given list by section sort number and returns its sections in that order.
	 */
	public static Section[] getSections(final List<DocumentSection> docsecs) {
		// A null list gives an empty array, never null; an empty list also gives an empty array.
		if (docsecs==null) return new Section[0];

		// sort list of docsecs
		Collections.sort(docsecs, new DocumentSectionComparator());

		List<Section> sections = new ArrayList<Section>();
		for (DocumentSection ds : docsecs) {
			sections.add(ds.getSection());
		}

		return sections.toArray(new Section[sections.size()]);
	}
	
	
	/**
	 * Orders ascending by section sort number. Boxing to Integer avoids the overflow a plain
	 * subtraction would have at extreme values.
	 */
	private static class DocumentSectionComparator implements Comparator<DocumentSection>, Serializable {
		
		private static final long serialVersionUID = 1L;

		public DocumentSectionComparator() {
			// no-op
		}

		@Override
		public int compare(DocumentSection ds1, DocumentSection ds2) {
			
			return Integer.valueOf(ds1.getSectionSortNumber()).compareTo(Integer.valueOf(ds2.getSectionSortNumber()));
		}
	};

	/*
     * ***********
     * CTOR
     */
	// No-arg constructor for Hibernate
	public DocumentSection()  {
	}

	/**
	 * @param oid organization id
	 * @param doc
	 * @param sec
	 * @param sortnr
	 */
	public DocumentSection(final int oid, final Document doc, final Section sec, final int sortnr)  {
		// The organization id goes straight into the key. Document and section are set through
		// their setters, so their ids are copied into the plain id columns.
		pk.setAmadeusOrganizationId(oid);
		setDocument(doc);
		setSection(sec);
		setSectionSortNumber(sortnr);
	}

	static {
		// Register on save interceptor
		AmadeusHibernateInterceptor.getInstance().register(DocumentSectionOnSaveInterceptor.getInstance());
	}

	/**
	 * DO NOT USE THIS as the user of this object ... its hibernate stuff
	 */
	@EmbeddedId
	private AmadeusPK pk=new AmadeusPK();

	/**
	 * sortnr of section corresponds to the order, the sections appear in
	 * Document
	 */
	@Column(name = "sectionsortnumber")
	private int sectionSortNumber;

	/**
	 * id to Document
	 */
	@Column(name = "document_id")
	private int documentId;

	/**
	 * Both join columns are read-only. The row's document_id and organization_id are written only
	 * from the documentId field and the key, which is why setDocument copies the id.
	 */
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = DocumentImpl.class)
	@JoinColumns({
		@JoinColumn(name = "document_id", referencedColumnName = "id", insertable = false, updatable = false),
		@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
	})
	private Document document=null;


	/**
	 * id to Section
	 */
	@Column(name = "section_id")
	private int sectionId;

	/**
	 * Read-only like the document join; sectionId is the value that gets stored for section_id.
	 */
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = SectionImpl.class)
	@JoinColumns({
		@JoinColumn(name = "section_id", referencedColumnName = "id", insertable = false, updatable = false),
		@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
	})
	private Section section=null;

	public int getSectionSortNumber() {
		return sectionSortNumber;
	}

	public void setSectionSortNumber(final int i) {
		this.sectionSortNumber = i;
	}

	 /*
	 * ***********
     * ID
     */
	public int getId() {
		return pk.getId();
	}
	/**
	 * DO NOt use this ... its hibernate stuff!
	 *
	 * @param i DO NOT USE
	 */
	public void setId(final int i) {
		pk.setAmadeusId(i);
	}

    /*
     * ***********
     * ORG ID
     */
	public int getOrganizationId() {
		return pk.getAmadeusOrganizationId();
	}

	public void setOrganizationId(final int i) {
		pk.setAmadeusOrganizationId(i);
	}


	public Document getDocument() {
		return document;
	}

	public void setDocument(final Document doc) {
		// Dereferences doc, so a null document throws here, including from the four-argument
		// constructor.
		documentId = doc.getId();
		this.document = doc;
	}

	public Section getSection() {
		return section;
	}

	public void setSection(final Section sec) {
		// Dereferences sec, so a null section throws here, including from the four-argument
		// constructor.
		sectionId = sec.getId();
		this.section=sec;
	}
}

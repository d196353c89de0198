/*
 * Stores a virtual document's type, parameter text and mapping location as a Hibernate entity. A
 * new instance starts with BON, null and PROFILE. Besides plain accessors, it derives a print
 * number from the inherited number.
 */
package amadeus.branch.documents.impl;

import amadeus.branch.documents.VirtualDocument;
import amadeus.branch.documents.types.DocumentType;
import amadeus.common.impl.AbstractDomainObject;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

@Entity(name = "VirtualDocument")
@Table(name = "VirtualDocuments")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class VirtualDocumentImpl extends AbstractDomainObject implements VirtualDocument {
	private static final long serialVersionUID = 1L;

	/**
	 * Both enum fields are stored by constant name, so the column holds text such as BON or
	 * PROFILE.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "document_type")
	private DocumentType documentType = DocumentType.BON;

	@Column(name = "params")
	private String params = null;

	@Enumerated(EnumType.STRING)
	@Column(name = "mapping_location")
	private MappingLocation mappingLocation = MappingLocation.PROFILE;

	public VirtualDocumentImpl() {
	}

	@Override
	public DocumentType getDocumentType() {
		return documentType;
	}

	@Override
	public void setDocumentType(final DocumentType documentType) {
		this.documentType = documentType;
	}

	/**
	 * Numbers above 10000 lose that offset, e.g. 10005 prints as 5, while 10000 itself and lower
	 * numbers print unchanged.
	 */
	@Override
	public int getPrintNumber() {
		if (getNumber() > 10000) {
			return getNumber() - 10000;
		}
		return getNumber();
	}

	@Override
	public MappingLocation getMappingLocation() {
		return mappingLocation;
	}

	@Override
	public void setMappingLocation(final MappingLocation maploc) {
		this.mappingLocation = maploc;
	}

	@Override
	public String getParams() {
		return params;
	}

	@Override
	public void setParams(final String params) {
		this.params = params;
	}
}

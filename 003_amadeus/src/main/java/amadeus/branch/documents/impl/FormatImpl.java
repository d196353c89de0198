package amadeus.branch.documents.impl;

import amadeus.branch.documents.Format;
import amadeus.branch.documents.criteria.Criteria;
import amadeus.common.Organization;
import amadeus.common.impl.AmadeusPK;
import amadeus.common.impl.OrganizationProxy;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.Version;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;
import org.hibernate.annotations.Type;

@Entity(name = "Format")
@Table(name = "Formats")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class FormatImpl implements Format {

	private static final long serialVersionUID = 1L;

	/**
	 * Id of DocumentSection, where this Format is related to. By that, Formats
	 * belonging to the same section, can be sorted
	 */
	@Column(name = "document_section_id")
	private int docsecId;
	
	/**
	 * A persisted criteria xml, to restore the crit later
	 */
	@Column(name = "criteria")
	private String criteriaXml;
	
	@Column(name = "fontsize")
	private int fontSize;
	
	@Type(type = "yes_no")
	@Column(name = "ignoreformat", length=1)
	private boolean ignoreformat;

	/**
	 * The primary key for Format mapping
	 */
	@Id
	private AmadeusPK pk = new AmadeusPK();

	/**
	 * The Entity version
	 */
	@Version
	@Column(name = "version")
	private int version;

	// ///////////
	// Main Properties (persistent)
	@Column(name = "number", nullable = false)
	private int number;

	@Column(name = "name", nullable = false)
	private String name;

	@Column(name = "description", nullable = true)
	private String description;

	@Type(type = "yes_no")
	@Column(name = "is_active", length = 1)
	private boolean active = true;
	
	@Column(name = "image")
	private String image = null;

	/**
	 * Nullable in the database; getOrderNumber maps null to 0.
	 */
	@Column(name = "sortnumber")
	private Integer orderNumber = 0;

	/**
	 * Returns the version of this entity
	 */
	public int getVersion() {
		return version;
	}

	/*
     * ***********
     * ID
     */
	@Override
	@Transient
	public int getId() {
		return pk.getId();
	}

	/**
	 * DO NOt use this ... its hibernate stuff!
	 *
	 * @param i DO NOT USE
	 */
	@Transient
	public void setId(final int i) {
		// Recreates the key if it is null, for example after a load that left it unset;
		// setOrganization and setOrganizationId do the same.
		if (pk == null) {
			pk = new AmadeusPK();
		}
		pk.setAmadeusId(i);
	}

	@Override
	public int getOrderNumber() {
		return this.orderNumber != null ? this.orderNumber.intValue() : 0;
	}

	@Override
	public void setOrderNumber(final int sortNr) {
		this.orderNumber = Integer.valueOf(sortNr);
	}

	/**
	 * Returns a number describing this format
	 *
	 * @return The number of this format
	 */
	@Override
	public int getNumber() {
		return number;
	}

	@Override
	public void setNumber(final int number) {
		this.number = number;
	}

	/**
	 * Returns the format name
	 *
	 * @return The name of this format
	 */
	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(final String name) {
		this.name = name;
	}

	/*
     * ***********
     * ORGANIZATION
     */
	@Override
	@Transient
	public Organization getOrganization() {
		return OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId());
	}

	@Transient
	public void setOrganization(final Organization organization) {
		if (pk == null) {
			pk = new AmadeusPK();
		}
		// A null organization throws here.
		pk.setAmadeusOrganizationId(organization.getId());
	}

	/**
	 * Returns the format description
	 *
	 * @return The description of this format
	 */
	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(final String str) {
		description = str;
	}

	/**
	 * Returns the status of this format.
	 *
	 * @return TRUE, if this Format is active, FALSE otherwise
	 */
	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public void setActive(final boolean active) {
		this.active = active;
	}

	@Override
	@Transient
	public int getOrganizationId() {
		return pk.getAmadeusOrganizationId();
	}

	@Transient
    public void setOrganizationId(final int id) {
        if (pk == null) {
            pk = new AmadeusPK();
        }
        pk.setAmadeusOrganizationId(id);
    }
	
	@Override
	public String getImage() {
		return image;
	}

	@Override
	public void setImage(final String encodedImageData) {
		this.image = encodedImageData;
	}

	public int getDocumentSectionId() {
		return docsecId;
	}

	public void setDocumentSectionId(final int documentSectionId) {
		this.docsecId = documentSectionId;
	}
	

	@Override
	public int getFontSize() {
		return fontSize;
	}

	@Override
	public void setFontSize(final int value) {
		this.fontSize = value;
	}

	/**
	 * @param docsec the docsec to set
	 */
	public void setDocsec(final DocumentSection docsec) {
		// Copies the section id at call time. A section with no id yet stores Integer.MIN_VALUE.
		this.docsecId = docsec.getId();
	}
	

	@Transient
	private Criteria criteria = null;
	
	@Override
	public Criteria getCriteria() {
		// Whenever XML is present, every call parses it into a fresh Criteria, replacing the
		// cached object. The cache is returned only when the XML is null.
		if (criteriaXml != null) {
			criteria = Criteria.fromXml(criteriaXml);
		}
		return criteria;
	}

	@Override
	public String getCriteriaXml() {
		return criteriaXml;
	}

	@Override
	public void setCriteria(final Criteria criteria) {
		if (criteria != null) {
			// Keeps the XML and the object in step; null clears both.
			criteriaXml = Criteria.toXml(criteria);
		} else {
			criteriaXml = null;
		}
		this.criteria = criteria;
	}
	
	/**
	 * Sets only the XML. The cached criteria is replaced on the next getCriteria call.
	 */
	public void setCriteriaXml(final String xml) {
		this.criteriaXml = xml;
	}
	
	@Transient
	private final FormatItemList formatItems = new FormatItemList();
	
	@Column(name = "formats")
	private String formats;
		
	@Override
	public String getFormats() {
		return formats;
	}

	public void setFormats(final String formats) {
		this.formats = formats;
	}
	
	@Override
	public void addFormatItem(final FormatItem item) {
		getFormatItems();
		formatItems.add(item);
		// Re-serializes the whole list so the persisted column matches the in-memory items.
		formats = formatItems.toCsv();
	}
	
	/* (non-Javadoc)
	 * @see amadeus.branch.documents.Format#getFormatItems()
	 */
	@Override
	public FormatItemList getFormatItems() {
		
		// Loads from the CSV only while the list is empty. After the last item is removed, the
		// next call loads from the CSV again.
		if (formatItems.isEmpty()) {
			formatItems.importCsv(formats);
		}
		
		// Returns a copy; changes to it do not touch this format.
		return new FormatItemList(formatItems);
	}

	@Override
	public void removeFormatItem(final FormatItem item) {
		getFormatItems();
		if(formatItems.contains(item)) {
			formatItems.remove(item);
			formats = formatItems.toCsv();
		}
	}
	
	@Override
	public void setIgnoreFormat(final boolean ignore) {
		this.ignoreformat = ignore;
	}
	
	@Override
	public boolean isIgnoreFormat() {
		return this.ignoreformat;
	}
}

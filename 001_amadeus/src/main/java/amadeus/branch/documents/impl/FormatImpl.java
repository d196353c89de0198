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

/**
 * Implementation of {@link Format} interface.
 *
 */
@Entity(name = "Format")
@Table(name = "Formats")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class FormatImpl implements Format {

  /** Serial version UID */
  private static final long serialVersionUID = 1L;

  /**
   * Kept as a plain int mapped to the column, not a relation; setDocsec stores only the section's
   * id.
   */
  @SuppressWarnings("unused")
  @Column(name = "document_section_id")
  private int docsecId;

  /**
   * Persisted XML form of the criteria; getCriteria rebuilds the Criteria object from it on every
   * call.
   */
  @Column(name = "criteria")
  private String criteriaXml;

  
  @Column(name = "fontsize")
  private int fontSize;

  /**
   * Stored as a one-character yes/no column rather than a numeric boolean.
   */
  @Type(type = "yes_no")
  @Column(name = "ignoreformat", length = 1)
  private boolean ignoreformat;
  
  /** AmadeusDataBean primary key interface definition */
  @SuppressWarnings("unused")
  @Id
  private AmadeusPK pk = new AmadeusPK();

  /** Amadeus Optimistic locking */
  @SuppressWarnings("unused")
  @Version
  @Column(name = "version")
  private int version;

  /** For versioning */
  public int getVersion() {
    return version;
  }

  /** AmadeusDataBean primary key interface definition */
  @Transient
  public int getId() {
    return pk.getId();
  }

  /** AmadeusDataBean primary key interface definition */
  @Transient
  public void setId(final int id) {
    // Hibernate may build the entity without running field initializers, so the key is recreated
    // before use.
    if (pk == null) {
      pk = new AmadeusPK();
    }
    pk.setAmadeusId(id);
  }

  /**
   * Format number.
   */
  @Column(name = "number", nullable = false)
  private int number;

  /** Orders formats by this number. */
  @Column(name = "sortnumber")
  private Integer orderNumber = 0;

  /** Orders formats by this number. */
  public int getOrderNumber() {
    // The column may be null in the table; a missing sort number reads as 0.
    return orderNumber != null ? orderNumber.intValue() : 0;
  }

  /** Orders formats by this number. */
  public void setOrderNumber(int orderNumber) {
    this.orderNumber = orderNumber;
  }

  /** Format number. */
  public int getNumber() {
    return number;
  }

  /** Format number. */
  public void setNumber(int number) {
    this.number = number;
  }

  /**
   * Format name - to show in GUI.
   */
  @Column(name = "name", nullable = false)
  private String name;

  /** Format name - to show in GUI. */
  public String getName() {
    return name;
  }

  /** Format name - to show in GUI. */
  public void setName(final String name) {
    this.name = name;
  }

  /** An reference to the referenced Organization object by proxy. */
  @Transient
  public Organization getOrganization() {
    // Throws NullPointerException if the key has no organization id yet, because of the unboxing.
    return OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId()
        .intValue());
  }

  /** An reference to the referenced Organization object by proxy. */
  @Transient
  public void setOrganization(final Organization organization) {
    if (pk == null) {
      pk = new AmadeusPK();
    }
    // Only the organization's id goes into the key; the organization object itself is not held.
    pk.setAmadeusOrganizationId(organization.getId());
  }

  /**
   * Format description - to show in GUI.
   * 
   */
  @Column(name = "description", nullable = true)
  private String description;

  /** Format description - to show in GUI. */
  public String getDescription() {
    return description;
  }

  /** Format description - to show in GUI. */
  public void setDescription(final String description) {
    this.description = description;
  }

  /** Indicates, if this Format is set to be actively used. */
  @Type(type = "yes_no")
  @Column(name = "is_active", length = 1)
  private boolean active = true;

  /** Indicates, if this Format is set to be actively used. */
  public boolean isActive() {
    return active;
  }

  /** Format is set to be actively used. */
  public void setActive(boolean active) {
    this.active = active;
  }

  /** An reference to the referenced organization id. */
  @Transient
  public int getOrganizationId() {
    // Unboxed from the key, so an unset organization id throws instead of returning 0.
    return pk.getAmadeusOrganizationId();
  }

  /** An reference to the referenced organization id. */
  @Transient
  public void setOrganizationId(int organizationId) {
    if (pk == null) {
      pk = new AmadeusPK();
    }
    pk.setAmadeusOrganizationId(organizationId);
  }

  @Column(name = "image")
  private String image = null;

  public String getImage() {
    return image;
  }

  public void setImage(final String encodedImageData) {
    this.image = encodedImageData;
  }

  public int getDocumentSectionId() {
    return docsecId;
  }

  public void setDocumentSectionId(int documentSectionId) {
    this.docsecId = documentSectionId;
  }

  public int getFontSize() {
    return fontSize;
  }
  
  public void setFontSize(int value) {
    fontSize = value;    
  }
  
  public void setDocsec(DocumentSection docsec) {
    docsecId = docsec.getId();
  }

  // Additional methods
  @Transient
  private Criteria criteria = null;

  public Criteria getCriteria() {
    // The XML wins over any cached object, so a Criteria set earlier is replaced by a fresh parse
    // whenever XML exists.
    if (criteriaXml != null) {
      criteria = Criteria.fromXml(criteriaXml);
    }
    return criteria;
  }

  public String getCriteriaXml() {
    return criteriaXml;
  }

  /**
   * Keeps the XML and the cached object in step; null clears both.
   */
  public void setCriteria(Criteria criteria) {
    if (criteria != null) {
      this.criteriaXml = Criteria.toXml(criteria);
    } else {
      this.criteriaXml = null;
    }
    this.criteria = criteria;
  }
  
  /**
   * Sets only the XML; the cached Criteria is refreshed on the next getCriteria.
   */
  public void setCriteriaXml(String criteriaXml) {
    this.criteriaXml = criteriaXml;
  }

  
  /**
   * In-memory list that is not persisted; the formats column is its CSV form and is filled in
   * lazily from that column.
   */
  @Transient
  private final FormatItemList formatItems = new FormatItemList();
  @Column(name = "formats")
  private String formats;
  
  public String getFormats() {
    return formats;
  }

  public void setFormats(String formats) {
    this.formats = formats;
  }

  /**
   * Each change rewrites the CSV right away, so the persisted column always matches the list.
   */
  public void addFormatItem(FormatItem item) {
    getFormatItems();
    formatItems.add(item);
    this.formats = formatItems.toCsv();
  }

  public FormatItemList getFormatItems() {
    // Loads from CSV only while the list is empty, so the first read after loading fills it; a
    // list emptied by removals reloads the stored CSV.
    if (formatItems.isEmpty()) {
      formatItems.importCsv(formats);
    }
    // Hands out a copy, so callers must use add and remove to change the stored items.
    return new FormatItemList(formatItems);
  }

  
  /**
   * The CSV is rewritten only when an item was actually removed.
   */
  public void removeFormatItem(FormatItem item) {
    getFormatItems();
    if (formatItems.contains(item)) {
      formatItems.remove(item);
      this.formats = formatItems.toCsv();
    }
  }

  
  public void setIgnoreFormat(boolean ignore) {
    this.ignoreformat = ignore;    
  }

  public boolean isIgnoreFormat() {
    return this.ignoreformat;
  }

}

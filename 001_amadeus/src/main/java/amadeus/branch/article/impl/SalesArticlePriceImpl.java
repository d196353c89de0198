/*
 * Maps one price entry of a sales article, tied to a menu card and a site, onto the
 * SalesArticlePrices table through JPA and Hibernate annotations, keyed by an embedded composite
 * key of row id and organization. Each single reference is stored twice: a writable integer id
 * column, and a lazy association that reads the same column together with organization_id but
 * never writes it. Every setter updates both halves together. Each of the five bon slots and the
 * course bon points either to a document or to a virtual document, and setting one side clears the
 * other. Twenty price levels, twenty optional mapping strings, time values, Y/N flags and four
 * many-to-many collections complete the row, with null time values read back as 0.
 */
package amadeus.branch.article.impl;

import amadeus.branch.MenuCard;
import amadeus.branch.Site;
import amadeus.branch.article.MecCode;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.SalesArticlePrice;
import amadeus.branch.article.StockArticle;
import amadeus.branch.article.Vat;
import amadeus.branch.article.tagging.Tag;
import amadeus.branch.article.tagging.impl.TagImpl;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.VirtualDocument;
import amadeus.branch.documents.impl.DocumentImpl;
import amadeus.branch.documents.impl.VirtualDocumentImpl;
import amadeus.branch.impl.MenuCardImpl;
import amadeus.branch.impl.SiteImpl;
import amadeus.common.Organization;
import amadeus.common.impl.AmadeusPK;
import amadeus.common.impl.OrganizationProxy;

import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;
import org.hibernate.annotations.Type;

/**
 * Registered under the entity name SalesArticlePrice. The second-level cache uses the non-strict
 * read-write strategy, which takes no cache locks, so a cached copy can briefly lag behind a
 * concurrent update. Lazy proxies for this class are switched off, so a reference to it is loaded
 * as a real instance.
 */
@Entity(name = "SalesArticlePrice")
@Table(name = "SalesArticlePrices")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class SalesArticlePriceImpl implements SalesArticlePrice {

	/* (non-Javadoc)
	 * @see amadeus.branch.article.SalesArticlePrice#getTags()
	 */
	@Override
	public Collection<Tag> getTags() {
		// Returns the mapped collection itself, not a copy. Adding or removing tags on it changes
		// the Tags_SalesArticlePrices rows written on the next flush, and new tags are saved along
		// with it through the PERSIST cascade.
		return this.tags;
	}

	private static final long serialVersionUID = 1L;
	
	/**
	 * Optimistic lock counter that Hibernate increments on each update and checks in the update's
	 * where clause. A save based on a stale copy of the row therefore fails instead of overwriting
	 * newer data, so application code should leave this field alone.
	 */
	@Version
	@Column(name = "version")
	private int version;
	
	/**
	 * Final and created once in the constructor. setId and setOrganization write into this object
	 * rather than replacing it, and getId and getOrganization read from it.
	 */
	@EmbeddedId
	private final AmadeusPK pk;

	/* (non-Javadoc)
	 * @see amadeus.branch.article.SalesArticlePrice#getTenderMecCodes()
	 */
	@Override
	public Collection<MecCode> getTenderMecCodes() {
		// Returns the live collection behind TenderMecAssociation, so changes made through it are
		// persisted with this price. New codes are saved through the PERSIST cascade.
		return this.tenderMeccodes;
	}

	/**
	 * The key object must exist before setId or setOrganization run, because both call into it.
	 * Hibernate also uses this no-argument constructor when it loads rows.
	 */
	public SalesArticlePriceImpl() {
		pk = new AmadeusPK();
	}

	/**
	 * Writable half of the article reference. The article association below maps the same column
	 * read-only, so only this value reaches the database. The column is not nullable, so
	 * setArticle has to run before the row is first saved.
	 */
	@Column(name = "article_id", nullable = false)
	private Integer articleId;

	/**
	 * Lazily loaded, and never written because both join columns are marked insertable and
	 * updatable false. The join also matches organization_id, so the referenced sales article is
	 * only found within this row's organization.
	 */
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = SalesArticleImpl.class)
	@JoinColumns(value = {
	        @JoinColumn(name = "article_id", referencedColumnName = "id", insertable = false, updatable = false),
	        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false,
	                updatable = false) })
	private SalesArticle article;

	/**
	 * Writable menu card id, kept in step by setMenuCard. It is required, because the column is
	 * declared not nullable.
	 */
	@Column(name = "menucard_id", nullable = false)
	private Integer menuCardId;

	/**
	 * Read-only view of menucard_id plus organization_id. Assigning this field alone would not
	 * change what is stored.
	 */
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = MenuCardImpl.class)
	@JoinColumns(value = {
	        @JoinColumn(name = "menucard_id", referencedColumnName = "id", insertable = false, updatable = false),
	        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false,
	                updatable = false) })
	private MenuCard menuCard;

	/**
	 * Writable site id, kept in step by setSite. It is required like the article and menu card
	 * ids.
	 */
	@Column(name = "site_id", nullable = false)
	private Integer siteId;

	/**
	 * Read-only association resolved through site_id and this row's organization_id.
	 */
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = SiteImpl.class)
	@JoinColumns(value = {
	        @JoinColumn(name = "site_id", referencedColumnName = "id", insertable = false, updatable = false),
	        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false,
	                updatable = false) })
	private Site site;

	/**
	 * Optional tax reference. When it is null, vat1 also resolves to null, and setVat1(null)
	 * produces exactly that state.
	 */
	@Column(name = "vat1_id", nullable = true)
	private Integer vat1Id;

	/**
	 * Read-only lazy association. The three vat slots share the same shape, each with its own id
	 * column.
	 */
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = VatImpl.class)
	@JoinColumns(value = {
	        @JoinColumn(name = "vat1_id", referencedColumnName = "id", insertable = false, updatable = false),
	        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false,
	                updatable = false) })
	private Vat vat1 = null;

	@Column(name = "vat2_id", nullable = true)
	private Integer vat2Id;

	@ManyToOne(fetch = FetchType.LAZY, targetEntity = VatImpl.class)
	@JoinColumns(value = {
	        @JoinColumn(name = "vat2_id", referencedColumnName = "id", insertable = false, updatable = false),
	        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false,
	                updatable = false) })
	private Vat vat2 = null;

	@Column(name = "vat3_id", nullable = true)
	private Integer vat3Id;

	@ManyToOne(fetch = FetchType.LAZY, targetEntity = VatImpl.class)
	@JoinColumns(value = {
	        @JoinColumn(name = "vat3_id", referencedColumnName = "id", insertable = false, updatable = false),
	        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false,
	                updatable = false) })
	private Vat vat3 = null;

	/**
	 * Document id for bon slot 1. Through the setters, at most one of bon1Id and vbon1Id is
	 * non-null, because setBon1 clears the virtual side and setVBon1 clears this one.
	 */
	@Column(name = "bon1_id", nullable = true)
	private Integer bon1Id;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = DocumentImpl.class)
	@JoinColumns(value = {
	        @JoinColumn(name = "bon1_id", referencedColumnName = "id", insertable = false, updatable = false),
	        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false,
	                updatable = false) })
	private Document bon1;

	/**
	 * No nullable attribute is given here, but JPA defaults columns to nullable, so this slot
	 * behaves like bon1_id.
	 */
	@Column(name = "bon2_id")
	private Integer bon2Id;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = DocumentImpl.class)
	@JoinColumns(value = {
	        @JoinColumn(name = "bon2_id", referencedColumnName = "id", insertable = false, updatable = false),
	        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false,
	                updatable = false) })
	private Document bon2;

	@Column(name = "bon3_id")
	private Integer bon3Id;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = DocumentImpl.class)
	@JoinColumns(value = {
	        @JoinColumn(name = "bon3_id", referencedColumnName = "id", insertable = false, updatable = false),
	        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false,
	                updatable = false) })
	private Document bon3;

	@Column(name = "bon4_id")
	private Integer bon4Id;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = DocumentImpl.class)
	@JoinColumns(value = {
	        @JoinColumn(name = "bon4_id", referencedColumnName = "id", insertable = false, updatable = false),
	        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false,
	                updatable = false) })
	private Document bon4;

	@Column(name = "bon5_id")
	private Integer bon5Id;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = DocumentImpl.class)
	@JoinColumns(value = {
	        @JoinColumn(name = "bon5_id", referencedColumnName = "id", insertable = false, updatable = false),
	        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false,
	                updatable = false) })
	private Document bon5;

	/**
	 * Document id for the course bon. It pairs with vcourseBonId under the same either-or rule as
	 * the numbered slots.
	 */
	@Column(name = "course_bon_id")
	private Integer courseBonId;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = DocumentImpl.class)
	@JoinColumns(value = {
	        @JoinColumn(name = "course_bon_id", referencedColumnName = "id", insertable = false, updatable = false),
	        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false,
	                updatable = false) })
	private Document courseBon;

	/**
	 * Virtual document id for slot 1, the counterpart of bon1Id. It is cleared whenever setBon1
	 * runs.
	 */
	@Column(name = "vbon1_id", nullable = true)
	private Integer vbon1Id;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = VirtualDocumentImpl.class)
	@JoinColumns(value = {
	        @JoinColumn(name = "vbon1_id", referencedColumnName = "id", insertable = false, updatable = false),
	        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false,
	                updatable = false) })
	private VirtualDocument vbon1;

	@Column(name = "vbon2_id", nullable = true)
	private Integer vbon2Id;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = VirtualDocumentImpl.class)
	@JoinColumns(value = {
	        @JoinColumn(name = "vbon2_id", referencedColumnName = "id", insertable = false, updatable = false),
	        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false,
	                updatable = false) })
	private VirtualDocument vbon2;

	@Column(name = "vbon3_id", nullable = true)
	private Integer vbon3Id;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = VirtualDocumentImpl.class)
	@JoinColumns(value = {
	        @JoinColumn(name = "vbon3_id", referencedColumnName = "id", insertable = false, updatable = false),
	        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false,
	                updatable = false) })
	private VirtualDocument vbon3;

	@Column(name = "vbon4_id", nullable = true)
	private Integer vbon4Id;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = VirtualDocumentImpl.class)
	@JoinColumns(value = {
	        @JoinColumn(name = "vbon4_id", referencedColumnName = "id", insertable = false, updatable = false),
	        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false,
	                updatable = false) })
	private VirtualDocument vbon4;

	@Column(name = "vbon5_id", nullable = true)
	private Integer vbon5Id;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = VirtualDocumentImpl.class)
	@JoinColumns(value = {
	        @JoinColumn(name = "vbon5_id", referencedColumnName = "id", insertable = false, updatable = false),
	        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false,
	                updatable = false) })
	private VirtualDocument vbon5;

	/**
	 * Virtual counterpart of courseBonId. It is cleared by setCourseBon and set by setVCourseBon.
	 */
	@Column(name = "vcourse_bon_id", nullable = true)
	private Integer vcourseBonId;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = VirtualDocumentImpl.class)
	@JoinColumns(value = {
	        @JoinColumn(name = "vcourse_bon_id", referencedColumnName = "id", insertable = false, updatable = false),
	        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false,
	                updatable = false) })
	private VirtualDocument vcourseBon;

	/**
	 * First of twenty price levels, each held as a whole number in a long. New instances start
	 * with every level at 0.
	 */
	@Column(name = "price1")
	private Long price1 = 0L;
	@Column(name = "price2")
	private Long price2 = 0L;
	@Column(name = "price3")
	private Long price3 = 0L;
	@Column(name = "price4")
	private Long price4 = 0L;
	@Column(name = "price5")
	private Long price5 = 0L;
	@Column(name = "price6")
	private Long price6 = 0L;
	@Column(name = "price7")
	private Long price7 = 0L;
	@Column(name = "price8")
	private Long price8 = 0L;
	@Column(name = "price9")
	private Long price9 = 0L;
	@Column(name = "price10")
	private Long price10 = 0L;
	@Column(name = "price11")
	private Long price11 = 0L;
	@Column(name = "price12")
	private Long price12 = 0L;
	@Column(name = "price13")
	private Long price13 = 0L;
	@Column(name = "price14")
	private Long price14 = 0L;
	@Column(name = "price15")
	private Long price15 = 0L;
	@Column(name = "price16")
	private Long price16 = 0L;
	@Column(name = "price17")
	private Long price17 = 0L;
	@Column(name = "price18")
	private Long price18 = 0L;
	@Column(name = "price19")
	private Long price19 = 0L;
	@Column(name = "price20")
	private Long price20 = 0L;
	/**
	 * Per-unit price, separate from the twenty levels. It also starts at 0.
	 */
	@Column(name = "price_per_unit")
	private Long pricePerUnit = 0L;
	/**
	 * Fixed price stored in the price_fixed column. It is read and written only through
	 * getFixedPrice and setFixedPrice.
	 */
	@Column(name = "price_fixed")
	private Long fixedPrice = 0L;

	/**
	 * Optional mapping text for price level 1. Values set through the setter are either null or a
	 * non-blank string other than the exact text "DD Mapping".
	 */
	@Column(name = "pricemap1", nullable = true)
	private String priceMapping1 = null;
	@Column(name = "pricemap2", nullable = true)
	private String priceMapping2 = null;
	@Column(name = "pricemap3", nullable = true)
	private String priceMapping3 = null;
	@Column(name = "pricemap4", nullable = true)
	private String priceMapping4 = null;
	@Column(name = "pricemap5", nullable = true)
	private String priceMapping5 = null;
	@Column(name = "pricemap6", nullable = true)
	private String priceMapping6 = null;
	@Column(name = "pricemap7", nullable = true)
	private String priceMapping7 = null;
	@Column(name = "pricemap8", nullable = true)
	private String priceMapping8 = null;
	@Column(name = "pricemap9", nullable = true)
	private String priceMapping9 = null;
	@Column(name = "pricemap10", nullable = true)
	private String priceMapping10 = null;
	@Column(name = "pricemap11", nullable = true)
	private String priceMapping11 = null;
	@Column(name = "pricemap12", nullable = true)
	private String priceMapping12 = null;
	@Column(name = "pricemap13", nullable = true)
	private String priceMapping13 = null;
	@Column(name = "pricemap14", nullable = true)
	private String priceMapping14 = null;
	@Column(name = "pricemap15", nullable = true)
	private String priceMapping15 = null;
	@Column(name = "pricemap16", nullable = true)
	private String priceMapping16 = null;
	@Column(name = "pricemap17", nullable = true)
	private String priceMapping17 = null;
	@Column(name = "pricemap18", nullable = true)
	private String priceMapping18 = null;
	@Column(name = "pricemap19", nullable = true)
	private String priceMapping19 = null;
	@Column(name = "pricemap20", nullable = true)
	private String priceMapping20 = null;

	/**
	 * Hibernate's yes_no type stores each boolean flag as a one-character Y or N instead of a
	 * numeric column.
	 */
	@Type(type = "yes_no")
	@Column(name = "manual_printing")
	private boolean manualPrinting = false;

	/**
	 * New prices start active. The column is declared one character wide to hold the Y or N value.
	 */
	@Type(type = "yes_no")
	@Column(name = "is_active", length = 1)
	private boolean active = true;

	@Type(type = "yes_no")
	@Column(name = "open_price")
	private boolean openPrice = false;

	@Type(type = "yes_no")
	@Column(name = "weighting_article")
	private boolean weightingArticle = false;

	@Type(type = "yes_no")
	@Column(name = "with_fax")
	private boolean withFax = false;
	
	@Type(type = "yes_no")
	@Column(name = "show_tenders")
	private boolean showTenders = false;
	
	@Type(type = "yes_no")
	@Column(name = "cancellationreason")
	private boolean cancellationReasonMandatory = false;

	/**
	 * Owning side of a many-to-many with sales articles through TenderAssociation. Both sides have
	 * composite keys, so each side joins on two columns, and organization1_id and organization2_id
	 * keep the two organizations apart. Persist and merge cascade to the linked articles, but
	 * removal does not.
	 */
	@ManyToMany(targetEntity = SalesArticleImpl.class, cascade = { CascadeType.PERSIST, CascadeType.MERGE }, fetch = FetchType.LAZY)
	@JoinTable(name = "TenderAssociation", joinColumns = { @JoinColumn(name = "article_price_id"),
	        @JoinColumn(name = "organization1_id") }, inverseJoinColumns = {
	        @JoinColumn(name = "tender_article_id"), @JoinColumn(name = "organization2_id") })
	private Collection<SalesArticle> tenderArticles = new ArrayList<SalesArticle>();
	
	/**
	 * Same shape as tenderArticles, but stored in its own TenderExclusiveAssociation table. An
	 * article can therefore appear in either list independently.
	 */
	@ManyToMany(targetEntity = SalesArticleImpl.class, cascade = { CascadeType.PERSIST, CascadeType.MERGE }, fetch = FetchType.LAZY)
	@JoinTable(name = "TenderExclusiveAssociation", joinColumns = { @JoinColumn(name = "article_price_id"),
	        @JoinColumn(name = "organization1_id") }, inverseJoinColumns = {
	        @JoinColumn(name = "tender_article_id"), @JoinColumn(name = "organization2_id") })
	private Collection<SalesArticle> tenderExclusiveArticles = new ArrayList<SalesArticle>();

	/**
	 * Third article collection, held in ChainAssociation with chain_article_id as the inverse
	 * column, and cascading the same way.
	 */
	@ManyToMany(targetEntity = SalesArticleImpl.class, cascade = { CascadeType.PERSIST, CascadeType.MERGE }, fetch = FetchType.LAZY)
	@JoinTable(name = "ChainAssociation", joinColumns = { @JoinColumn(name = "article_price_id"),
	        @JoinColumn(name = "organization1_id") }, inverseJoinColumns = {
	        @JoinColumn(name = "chain_article_id"), @JoinColumn(name = "organization2_id") })
	private Collection<SalesArticle> chainArticles = new ArrayList<SalesArticle>();

	/**
	 * Nullable in the database. The getter turns null into 0, so a stored NULL and a stored 0 read
	 * the same.
	 */
	@Column(name = "preparation_time", nullable = true)
	private Integer preparationTime = 0;

	/**
	 * Same null-to-0 handling as preparationTime, applied in getControllingTime.
	 */
	@Column(name = "controlling_time", nullable = true)
	private Integer controllingTime = 0;

	/**
	 * Same null-to-0 handling, applied in getBonDelay.
	 */
	@Column(name = "bon_delay", nullable = true)
	private Integer bonDelay = 0;

	/**
	 * Tag links in Tags_SalesArticlePrices. Here organization2_id belongs to this price and
	 * organization1_id to the tag, the reverse of the tender tables.
	 */
	@ManyToMany(targetEntity = TagImpl.class, cascade = { CascadeType.PERSIST, CascadeType.MERGE }, fetch = FetchType.LAZY)
	@JoinTable(name = "Tags_SalesArticlePrices", joinColumns = { @JoinColumn(name = "salesarticleprices_id "),
	        @JoinColumn(name = "organization2_id") }, inverseJoinColumns = { @JoinColumn(name = "tag_id"),
	        @JoinColumn(name = "organization1_id") })
	private Collection<Tag> tags = new ArrayList<Tag>();
	
	/**
	 * MecCode links in TenderMecAssociation, using the same column layout as the tag table.
	 */
	@ManyToMany(targetEntity = MecCodeImpl.class, cascade = { CascadeType.PERSIST, CascadeType.MERGE }, fetch = FetchType.LAZY)
	@JoinTable(name = "TenderMecAssociation", joinColumns = { @JoinColumn(name = "salesarticleprices_id "),
	        @JoinColumn(name = "organization2_id") }, inverseJoinColumns = { @JoinColumn(name = "meccode_id"),
	        @JoinColumn(name = "organization1_id") })
	private Collection<MecCode> tenderMeccodes = new ArrayList<MecCode>();

	/**
	 * Optional stock article id. setStockArticle writes it together with the association, or nulls
	 * both.
	 */
	@Column(name = "stockarticle_id", nullable = true)
	private Integer stockArticleId;
	/**
	 * The only eagerly fetched reference in this class, so loading a price also loads its stock
	 * article. Like the others, it is read-only and matched on organization_id.
	 */
	@ManyToOne(fetch = FetchType.EAGER, targetEntity = StockArticleImpl.class)
	@JoinColumns(value = {
	        @JoinColumn(name = "stockarticle_id", referencedColumnName = "id", insertable = false, updatable = false),
	        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false,
	                updatable = false) })
	private StockArticle stockArticle = null;

	/**
	 * Has no initializer, so new instances start false. That is stored as N.
	 */
	@Type(type = "yes_no")
	@Column(name = "provision_free")
	private boolean provisionFree;

	/**
	 * Also starts false on new instances, stored as N.
	 */
	@Type(type = "yes_no")
	@Column(name = "rabatt_able")
	private boolean rabattable;

	@Override
	public int getId() {
		// The id lives in the embedded key, not in a field of this class.
		return pk.getId();
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(int id) {
		// Writes into the existing key object. This changes the identity Hibernate uses for the
		// row, so it belongs before the first save.
		pk.setAmadeusId(id);
	}

	/**
	 * @return the organization
	 */
	@Override
	public Organization getOrganization() {
		// Keeps no organization reference and looks one up on each call from the key's
		// organization id. intValue() is called on that id, so setOrganization, or a load from the
		// database, must have filled it first.
		return OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId().intValue());
	}

	/**
	 * @param organization
	 *            the organization to set
	 */
	public void setOrganization(Organization organization) {
		// Only the organization's id is kept. The organization argument must not be null, since
		// its getId is called directly.
		pk.setAmadeusOrganizationId(organization.getId());
	}

	/**
	 * @return the is_active
	 */
	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public SalesArticle getArticle() {
		return article;
	}

	/**
	 * @param article
	 *            the article to set
	 */
	public void setArticle(SalesArticle article) {
		// Copies the id first because only articleId is written to the database. A null article
		// throws a NullPointerException here, which matches the non-nullable article_id column.
		this.articleId = article.getId();
		this.article = article;

	}

	@Override
	public Collection<SalesArticle> getTenderArticles() {
		return tenderArticles;
	}
	
	@Override
	public Collection<SalesArticle> getTenderExclusiveArticles() {
		return tenderExclusiveArticles;
	}

	@Override
	public Collection<SalesArticle> getChainArticles() {
		return chainArticles;
	}

	@Override
	public MenuCard getMenuCard() {
		return this.menuCard;
	}

	/**
	 * @param menuCard
	 *            the menuCard to set
	 */
	public void setMenuCard(MenuCard menuCard) {
		// Same pattern as setArticle: the id goes to the writable column, and null is not
		// accepted.
		this.menuCardId = menuCard.getId();
		this.menuCard = menuCard;
	}

	@Override
	public Site getSite() {
		return this.site;
	}

	/**
	 * @param site
	 *            the site to set
	 */
	public void setSite(Site site) {
		// Same pattern again: the id is copied, the association is stored, and null throws.
		this.siteId = site.getId();
		this.site = site;
	}

	@Override
	public Vat getVat1() {
		return this.vat1;
	}

	@Override
	public void setVat1(Vat vat1) {
		// Null is accepted and clears both the id and the association. For example, setVat1(null)
		// leaves vat1_id NULL after the next save.
		this.vat1Id = vat1 != null ? vat1.getId() : null;
		this.vat1 = vat1;
	}

	@Override
	public Vat getVat2() {
		return this.vat2;
	}

	@Override
	public void setVat2(Vat vat) {
		// Same null handling as setVat1, applied to the second vat slot.
		this.vat2Id = vat != null ? vat.getId() : null;
		this.vat2 = vat;
	}

	@Override
	public Vat getVat3() {
		return this.vat3;
	}

	@Override
	public void setVat3(Vat vat) {
		// Same null handling, applied to the third vat slot.
		this.vat3Id = vat != null ? vat.getId() : null;
		this.vat3 = vat;
	}

	@Override
	public Document getBon1() {
		return bon1;
	}

	@Override
	public void setBon1(Document bon1) {
		// Null is accepted and clears the document id.
		this.bon1Id = bon1 != null ? bon1.getId() : null;
		this.bon1 = bon1;
		// The virtual side of slot 1 is cleared even when bon1 is null. So setBon1(null) empties
		// slot 1 completely, while setBon1(doc) switches the slot from virtual to real.
		this.vbon1Id = null;
		this.vbon1 = null;
	}

	@Override
	public Document getBon2() {
		return bon2;
	}

	@Override
	public void setBon2(Document bon2) {
		// Slot 2 follows the same either-or rule: setting the document side empties vbon2.
		this.bon2Id = bon2 != null ? bon2.getId() : null;
		this.bon2 = bon2;
		this.vbon2Id = null;
		this.vbon2 = null;
	}

	@Override
	public Document getBon3() {
		return bon3;
	}

	@Override
	public void setBon3(Document bon3) {
		// Slot 3 follows the same rule and clears vbon3.
		this.bon3Id = bon3 != null ? bon3.getId() : null;
		this.bon3 = bon3;
		this.vbon3Id = null;
		this.vbon3 = null;
	}

	@Override
	public Document getBon4() {
		return bon4;
	}

	@Override
	public void setBon4(Document bon4) {
		// Slot 4 follows the same rule and clears vbon4.
		this.bon4Id = bon4 != null ? bon4.getId() : null;
		this.bon4 = bon4;
		this.vbon4Id = null;
		this.vbon4 = null;
	}

	@Override
	public Document getBon5() {
		return bon5;
	}

	@Override
	public Document getCourseBon() {
		return courseBon;
	}

	@Override
	public void setBon5(Document bon5) {
		// Slot 5 follows the same rule and clears vbon5.
		this.bon5Id = bon5 != null ? bon5.getId() : null;
		this.bon5 = bon5;
		this.vbon5Id = null;
		this.vbon5 = null;
	}

	@Override
	public void setCourseBon(Document courseBon) {
		// The course bon follows the same rule and clears the virtual course bon.
		this.courseBonId = courseBon != null ? courseBon.getId() : null;
		this.courseBon = courseBon;
		this.vcourseBonId = null;
		this.vcourseBon = null;
	}

	@Override
	public VirtualDocument getVBon1() {
		return this.vbon1;
	}

	@Override
	public void setVBon1(VirtualDocument vbon) {
		// Mirror of setBon1, clearing the document side of slot 1. For example, setBon1(doc)
		// followed by setVBon1(null) leaves slot 1 with neither reference.
		this.vbon1Id = vbon != null ? vbon.getId() : null;
		this.vbon1 = vbon;
		this.bon1Id = null;
		this.bon1 = null;
	}

	@Override
	public VirtualDocument getVBon2() {
		return this.vbon2;
	}

	@Override
	public void setVBon2(VirtualDocument vbon) {
		// Mirror of setBon2: storing a virtual bon clears bon2Id and bon2.
		this.vbon2Id = vbon != null ? vbon.getId() : null;
		this.vbon2 = vbon;
		this.bon2Id = null;
		this.bon2 = null;
	}

	@Override
	public VirtualDocument getVBon3() {
		return this.vbon3;
	}

	@Override
	public void setVBon3(VirtualDocument vbon) {
		// Mirror of setBon3: the document side of slot 3 is cleared.
		this.vbon3Id = vbon != null ? vbon.getId() : null;
		this.vbon3 = vbon;
		this.bon3Id = null;
		this.bon3 = null;
	}

	@Override
	public VirtualDocument getVBon4() {
		return this.vbon4;
	}

	@Override
	public void setVBon4(VirtualDocument vbon) {
		// Mirror of setBon4: the document side of slot 4 is cleared.
		this.vbon4Id = vbon != null ? vbon.getId() : null;
		this.vbon4 = vbon;
		this.bon4Id = null;
		this.bon4 = null;
	}

	@Override
	public VirtualDocument getVBon5() {
		return this.vbon5;
	}

	@Override
	public void setVBon5(VirtualDocument vbon) {
		// Mirror of setBon5: the document side of slot 5 is cleared.
		this.vbon5Id = vbon != null ? vbon.getId() : null;
		this.vbon5 = vbon;
		this.bon5Id = null;
		this.bon5 = null;
	}

	@Override
	public void setVCourseBon(VirtualDocument courseBon) {
		// Mirror of setCourseBon: courseBonId and courseBon are cleared.
		this.vcourseBonId = courseBon != null ? courseBon.getId() : null;
		this.vcourseBon = courseBon;
		this.courseBonId = null;
		this.courseBon = null;
	}

	@Override
	public VirtualDocument getVCourseBon() {
		return this.vcourseBon;
	}

	@Override
	public long getPrice1() {
		return price1;
	}

	@Override
	public void setPrice1(long price1) {
		// There is no range check, so any long value, including a negative one, is stored as
		// given. The other nineteen level setters behave the same way.
		this.price1 = price1;
	}

	@Override
	public long getPrice2() {
		return price2;
	}

	@Override
	public void setPrice2(long price2) {
		this.price2 = price2;
	}

	@Override
	public long getPrice3() {
		return price3;
	}

	@Override
	public void setPrice3(long price3) {
		this.price3 = price3;
	}

	@Override
	public long getPrice4() {
		return price4;
	}

	@Override
	public void setPrice4(long price4) {
		this.price4 = price4;
	}

	@Override
	public long getPrice5() {
		return price5;
	}

	@Override
	public void setPrice5(long price5) {
		this.price5 = price5;
	}

	@Override
	public long getPrice6() {
		return price6;
	}

	@Override
	public void setPrice6(long price6) {
		this.price6 = price6;
	}

	@Override
	public long getPrice7() {
		return price7;
	}

	@Override
	public void setPrice7(long price7) {
		this.price7 = price7;
	}

	@Override
	public long getPrice8() {
		return price8;
	}

	@Override
	public void setPrice8(long price8) {
		this.price8 = price8;
	}

	@Override
	public long getPrice9() {
		return price9;
	}

	@Override
	public void setPrice9(long price9) {
		this.price9 = price9;
	}

	@Override
	public long getPrice10() {
		return price10;
	}

	@Override
	public void setPrice10(long price10) {
		this.price10 = price10;
	}

	@Override
	public long getPrice11() {
		return price11;
	}

	@Override
	public void setPrice11(long price11) {
		this.price11 = price11;
	}

	@Override
	public long getPrice12() {
		return price12;
	}

	@Override
	public void setPrice12(long price12) {
		this.price12 = price12;
	}

	@Override
	public long getPrice13() {
		return price13;
	}

	@Override
	public void setPrice13(long price13) {
		this.price13 = price13;
	}

	@Override
	public long getPrice14() {
		return price14;
	}

	@Override
	public void setPrice14(long price14) {
		this.price14 = price14;
	}

	@Override
	public long getPrice15() {
		return price15;
	}

	@Override
	public void setPrice15(long price15) {
		this.price15 = price15;
	}

	@Override
	public long getPrice16() {
		return price16;
	}

	@Override
	public void setPrice16(long price16) {
		this.price16 = price16;
	}

	@Override
	public long getPrice17() {
		return price17;
	}

	@Override
	public void setPrice17(long price17) {
		this.price17 = price17;
	}

	@Override
	public long getPrice18() {
		return price18;
	}

	@Override
	public void setPrice18(long price18) {
		this.price18 = price18;
	}

	@Override
	public long getPrice19() {
		return price19;
	}

	@Override
	public void setPrice19(long price19) {
		this.price19 = price19;
	}

	@Override
	public long getPrice20() {
		return price20;
	}

	@Override
	public void setPrice20(long price20) {
		this.price20 = price20;
	}

	@Override
	public long getPricePerUnit() {
		return pricePerUnit;
	}

	@Override
	public void setPricePerUnit(long pricePerUnit) {
		// Stored as given, independent of the twenty price levels.
		this.pricePerUnit = pricePerUnit;
	}

	@Override
	public long getFixedPrice() {
		return this.fixedPrice;
	}

	@Override
	public void setFixedPrice(long fixedPrice) {
		// Stored as given. Nothing in this class combines it with the other prices.
		this.fixedPrice = fixedPrice;
	}

	@Override
	public boolean isOpenPrice() {
		return this.openPrice;
	}

	@Override
	public void setOpenPrice(boolean openPrice) {
		this.openPrice = openPrice;
	}

	@Override
	public boolean isWeightingArticle() {
		return this.weightingArticle;
	}

	@Override
	public void setWeightingArticle(boolean weightingArticle) {
		this.weightingArticle = weightingArticle;
	}

	@Override
	public boolean isWithFax() {
		return this.withFax;
	}

	@Override
	public void setWithFax(boolean withFax) {
		this.withFax = withFax;
	}

	
	@Override
	public boolean showTenders()
	{
		// Named without the is or get prefix, but reads the show_tenders flag the same way the
		// other boolean getters read theirs.
		return this.showTenders;
	}
	
	@Override
	public void setShowTenders(boolean showTenders)
	{
		this.showTenders = showTenders;
	}
	
	@Override
	public boolean isCancellationReasonMandatory()
	{
		return this.cancellationReasonMandatory;
	}
	
	@Override
	public void setCancellationReasonMandatory(boolean cancellationReasonMandatory)
	{
		this.cancellationReasonMandatory = cancellationReasonMandatory;
	}

	@Override
	public int getPreparationTime() {
		// A database NULL reads as 0. For example, a row with preparation_time NULL returns 0,
		// just like one that stores 0.
		return this.preparationTime != null ? this.preparationTime.intValue() : 0;
	}

	@Override
	public void setPreparationTime(int seconds) {
		// The int is autoboxed, so this setter never stores null. Only a value loaded from the
		// database can be null.
		this.preparationTime = seconds;
	}

	@Override
	public int getControllingTime() {
		// Same null-to-0 rule as getPreparationTime.
		return this.controllingTime != null ? this.controllingTime.intValue() : 0;
	}

	@Override
	public void setControllingTime(int seconds) {
		this.controllingTime = seconds;
	}

	@Override
	public int getBonDelay() {
		// Same null-to-0 rule, applied to the bon delay.
		return this.bonDelay != null ? this.bonDelay.intValue() : 0;
	}

	@Override
	public void setBonDelay(int delay) {
		this.bonDelay = delay;
	}

	@Override
	public String getPriceMapping1() {
		return this.priceMapping1;
	}

	@Override
	public void setPriceMapping1(String map) {
		// trimToNull treats null, empty and whitespace-only input as absent, and the text "DD
		// Mapping" is rejected too, but only on an exact match. Accepted text is kept untrimmed: "
		// A1 " is stored as " A1 ", "   " becomes null, and "DD Mapping " with a trailing space is
		// stored because equals fails.
		this.priceMapping1 = StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map) ? map : null;
	}

	@Override
	public String getPriceMapping2() {
		return this.priceMapping2;
	}

	@Override
	public void setPriceMapping2(String map) {
		// Same acceptance rule as setPriceMapping1, applied to level 2.
		this.priceMapping2 = StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map) ? map : null;
	}

	@Override
	public String getPriceMapping3() {
		return this.priceMapping3;
	}

	@Override
	public void setPriceMapping3(String map) {
		// Same rule, applied to level 3.
		this.priceMapping3 = StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map) ? map : null;
	}

	@Override
	public String getPriceMapping4() {
		return this.priceMapping4;
	}

	@Override
	public void setPriceMapping4(String map) {
		this.priceMapping4 = StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map) ? map : null;
	}

	@Override
	public String getPriceMapping5() {
		return this.priceMapping5;
	}

	@Override
	public void setPriceMapping5(String map) {
		this.priceMapping5 = StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map) ? map : null;
	}

	@Override
	public String getPriceMapping6() {
		return this.priceMapping6;
	}

	@Override
	public void setPriceMapping6(String map) {
		this.priceMapping6 = StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map) ? map : null;
	}

	@Override
	public String getPriceMapping7() {
		return this.priceMapping7;
	}

	@Override
	public void setPriceMapping7(String map) {
		this.priceMapping7 = StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map) ? map : null;
	}

	@Override
	public String getPriceMapping8() {
		return this.priceMapping8;
	}

	@Override
	public void setPriceMapping8(String map) {
		this.priceMapping8 = StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map) ? map : null;
	}

	@Override
	public String getPriceMapping9() {
		return this.priceMapping9;
	}

	@Override
	public void setPriceMapping9(String map) {
		// Same rule, applied to level 9.
		this.priceMapping9 = StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map) ? map : null;
	}

	@Override
	public String getPriceMapping10() {
		return this.priceMapping10;
	}

	@Override
	public void setPriceMapping10(String map) {
		this.priceMapping10 = StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map) ? map : null;
	}

	@Override
	public String getPriceMapping11() {
		return this.priceMapping11;
	}

	@Override
	public void setPriceMapping11(String map) {
		this.priceMapping11 = StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map) ? map : null;
	}

	@Override
	public String getPriceMapping12() {
		return this.priceMapping12;
	}

	@Override
	public void setPriceMapping12(String map) {
		this.priceMapping12 = StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map) ? map : null;
	}

	@Override
	public String getPriceMapping13() {
		return this.priceMapping13;
	}

	@Override
	public void setPriceMapping13(String map) {
		this.priceMapping13 = StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map) ? map : null;
	}

	@Override
	public String getPriceMapping14() {
		return this.priceMapping14;
	}

	@Override
	public void setPriceMapping14(String map) {
		this.priceMapping14 = StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map) ? map : null;
	}

	@Override
	public String getPriceMapping15() {
		return this.priceMapping15;
	}

	@Override
	public void setPriceMapping15(String map) {
		// Same rule, applied to level 15.
		this.priceMapping15 = StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map) ? map : null;
	}

	@Override
	public String getPriceMapping16() {
		return this.priceMapping16;
	}

	@Override
	public void setPriceMapping16(String map) {
		this.priceMapping16 = StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map) ? map : null;
	}

	@Override
	public String getPriceMapping17() {
		return this.priceMapping17;
	}

	@Override
	public void setPriceMapping17(String map) {
		this.priceMapping17 = StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map) ? map : null;
	}

	@Override
	public String getPriceMapping18() {
		return this.priceMapping18;
	}

	@Override
	public void setPriceMapping18(String map) {
		this.priceMapping18 = StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map) ? map : null;
	}

	@Override
	public String getPriceMapping19() {
		return this.priceMapping19;
	}

	@Override
	public void setPriceMapping19(String map) {
		this.priceMapping19 = StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map) ? map : null;
	}

	@Override
	public String getPriceMapping20() {
		return this.priceMapping20;
	}

	@Override
	public void setPriceMapping20(String map) {
		// Same rule, applied to the last level, 20.
		this.priceMapping20 = StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map) ? map : null;
	}

	@Override
	public void setManualPrinting(boolean manualPrinting) {
		this.manualPrinting = manualPrinting;
	}

	@Override
	public boolean isManualPrinting() {
		return this.manualPrinting;
	}

	@Override
	public StockArticle getStockArticle() {
		return this.stockArticle;
	}

	@Override
	public void setStockArticle(StockArticle stockArticle) {
		// Null clears both the id and the eager association, so the next load finds no stock
		// article for this price.
		this.stockArticleId = stockArticle != null ? stockArticle.getId() : null;
		this.stockArticle = stockArticle;
	}

	@Override
	public boolean isProvisionFree() {
		return this.provisionFree;
	}

	@Override
	public void setProvisionFree(boolean provisionFree) {
		this.provisionFree = provisionFree;
	}

	@Override
	public boolean isRabattable() {
		return this.rabattable;
	}

	@Override
	public void setRabattable(boolean rabattable) {
		this.rabattable = rabattable;
	}
}

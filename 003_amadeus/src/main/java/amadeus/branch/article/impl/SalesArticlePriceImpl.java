/*
 * Stores one sales price row for a sales article within a menu card and site: twenty price slots
 * with optional text mappings, per-unit and fixed prices, three VAT slots, paired printed and
 * virtual document slots, yes/no flags, timings, and lists of tender, exclusive tender, chain, tag
 * and code links. Every single reference follows one pattern: an Integer id field is the column
 * actually written, and a mapped object reads that same column read-only, joined on the id plus
 * the row's organization_id. The setters therefore fill both halves together. Each document slot
 * exists twice, as Document and as VirtualDocument, and the setters keep at most one of each pair
 * filled. Identity comes from an embedded key that the constructor creates and setId and
 * setOrganization fill, while a version column guards against concurrent overwrites.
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
 * Hibernate keeps instances in the second-level cache with non-strict read-write, so a cached copy
 * may briefly lag behind a concurrent update. Proxy lazy=false stops Hibernate from handing out
 * proxies for this entity, so references to a price load the real object.
 */
@Entity(name = "SalesArticlePrice")
@Table(name = "SalesArticlePrices")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class SalesArticlePriceImpl implements SalesArticlePrice {

	private static final long	serialVersionUID					= 1L;

	/**
	 * JPA increments this value on each update and checks it in the update's WHERE clause. A copy
	 * loaded before another transaction changed the row therefore fails with an optimistic lock
	 * exception instead of silently overwriting it. Application code should leave the field alone.
	 */
	@Version
	@Column(name = "version")
	private int					version;

	/**
	 * Final and created once in the constructor. setId and setOrganization change the contents of
	 * this object and never replace it. Nothing here generates the key, so both parts must be
	 * filled before the entity is persisted.
	 */
	@EmbeddedId
	private final AmadeusPK		pk;

	/**
	 * The writable column for the article. The association below reads the same column with
	 * insertable and updatable switched off, so only this Integer reaches the database. The column
	 * is non-null, so a price needs an article before its first insert.
	 */
	@Column(name = "article_id", nullable = false)
	private Integer				articleId;
	/**
	 * Loaded lazily through the composite key (article_id, organization_id). Because
	 * organization_id is this row's own column, the article must belong to the same organization
	 * as the price, or the join finds nothing.
	 */
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = SalesArticleImpl.class)
	@JoinColumns(value = { @JoinColumn(name = "article_id", referencedColumnName = "id", insertable = false, updatable = false),
			@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private SalesArticle		article;
	/**
	 * Writable menu card column, kept in step with menuCard by setMenuCard. It is declared
	 * non-null, so it must be set before the first insert.
	 */
	@Column(name = "menucard_id", nullable = false)
	private Integer				menuCardId;
	/**
	 * Read-only view of menucard_id joined with the row's organization_id. Assigning only this
	 * field, without the id, would not be saved.
	 */
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = MenuCardImpl.class)
	@JoinColumns(value = { @JoinColumn(name = "menucard_id", referencedColumnName = "id", insertable = false, updatable = false),
			@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private MenuCard			menuCard;
	/**
	 * Writable site column, non-null, filled by setSite together with the site reference.
	 */
	@Column(name = "site_id", nullable = false)
	private Integer				siteId;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = SiteImpl.class)
	@JoinColumns(value = { @JoinColumn(name = "site_id", referencedColumnName = "id", insertable = false, updatable = false),
			@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private Site				site;

	/**
	 * First optional VAT slot. A null id and a null object both mean that no VAT is attached in
	 * this slot.
	 */
	@Column(name = "vat1_id", nullable = true)
	private Integer				vat1Id;
	/**
	 * Read-only join on vat1_id and organization_id. A change made only to this field is lost on
	 * save, because the mapping is neither insertable nor updatable. That is why setVat1 also
	 * writes vat1Id.
	 */
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = VatImpl.class)
	@JoinColumns(value = { @JoinColumn(name = "vat1_id", referencedColumnName = "id", insertable = false, updatable = false),
			@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private Vat					vat1									= null;
	/**
	 * Second optional VAT slot, managed by setVat2 exactly like the first.
	 */
	@Column(name = "vat2_id", nullable = true)
	private Integer				vat2Id;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = VatImpl.class)
	@JoinColumns(value = { @JoinColumn(name = "vat2_id", referencedColumnName = "id", insertable = false, updatable = false),
			@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private Vat					vat2									= null;
	/**
	 * Third optional VAT slot, managed by setVat3.
	 */
	@Column(name = "vat3_id", nullable = true)
	private Integer				vat3Id;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = VatImpl.class)
	@JoinColumns(value = { @JoinColumn(name = "vat3_id", referencedColumnName = "id", insertable = false, updatable = false),
			@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private Vat					vat3									= null;

	/**
	 * Printed document slot 1, paired with vbon1Id. setBon1 and setVBon1 each clear the other
	 * member of the pair, so after a setter call at most one of bon1Id and vbon1Id is non-null.
	 */
	@Column(name = "bon1_id", nullable = true)
	private Integer				bon1Id;
	/**
	 * Lazy read-only join on bon1_id plus organization_id, so the document must share this price's
	 * organization.
	 */
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = DocumentImpl.class)
	@JoinColumns(value = { @JoinColumn(name = "bon1_id", referencedColumnName = "id", insertable = false, updatable = false),
			@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private Document			bon1;
	/**
	 * Slots 2 to 5 and the course slot repeat the layout of slot 1. Unlike slot 1, their column
	 * annotations leave out nullable, which JPA defaults to true, so the schema meaning is the
	 * same.
	 */
	@Column(name = "bon2_id")
	private Integer				bon2Id;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = DocumentImpl.class)
	@JoinColumns(value = { @JoinColumn(name = "bon2_id", referencedColumnName = "id", insertable = false, updatable = false),
			@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private Document			bon2;
	@Column(name = "bon3_id")
	private Integer				bon3Id;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = DocumentImpl.class)
	@JoinColumns(value = { @JoinColumn(name = "bon3_id", referencedColumnName = "id", insertable = false, updatable = false),
			@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private Document			bon3;
	@Column(name = "bon4_id")
	private Integer				bon4Id;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = DocumentImpl.class)
	@JoinColumns(value = { @JoinColumn(name = "bon4_id", referencedColumnName = "id", insertable = false, updatable = false),
			@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private Document			bon4;
	@Column(name = "bon5_id")
	private Integer				bon5Id;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = DocumentImpl.class)
	@JoinColumns(value = { @JoinColumn(name = "bon5_id", referencedColumnName = "id", insertable = false, updatable = false),
			@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private Document			bon5;
	/**
	 * Printed course document slot, paired with vcourseBonId. setVCourseBon clears it.
	 */
	@Column(name = "course_bon_id")
	private Integer				courseBonId;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = DocumentImpl.class)
	@JoinColumns(value = { @JoinColumn(name = "course_bon_id", referencedColumnName = "id", insertable = false, updatable = false),
			@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private Document			courseBon;

	/**
	 * Virtual counterpart of bon1Id. setVBon1 fills it and empties bon1Id and bon1.
	 */
	@Column(name = "vbon1_id", nullable = true)
	private Integer				vbon1Id;
	/**
	 * Targets VirtualDocumentImpl instead of DocumentImpl. The printed and virtual slots resolve
	 * to different entity types even though their join columns are laid out the same way.
	 */
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = VirtualDocumentImpl.class)
	@JoinColumns(value = { @JoinColumn(name = "vbon1_id", referencedColumnName = "id", insertable = false, updatable = false),
			@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private VirtualDocument		vbon1;
	@Column(name = "vbon2_id", nullable = true)
	private Integer				vbon2Id;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = VirtualDocumentImpl.class)
	@JoinColumns(value = { @JoinColumn(name = "vbon2_id", referencedColumnName = "id", insertable = false, updatable = false),
			@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private VirtualDocument		vbon2;
	@Column(name = "vbon3_id", nullable = true)
	private Integer				vbon3Id;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = VirtualDocumentImpl.class)
	@JoinColumns(value = { @JoinColumn(name = "vbon3_id", referencedColumnName = "id", insertable = false, updatable = false),
			@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private VirtualDocument		vbon3;
	@Column(name = "vbon4_id", nullable = true)
	private Integer				vbon4Id;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = VirtualDocumentImpl.class)
	@JoinColumns(value = { @JoinColumn(name = "vbon4_id", referencedColumnName = "id", insertable = false, updatable = false),
			@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private VirtualDocument		vbon4;
	@Column(name = "vbon5_id", nullable = true)
	private Integer				vbon5Id;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = VirtualDocumentImpl.class)
	@JoinColumns(value = { @JoinColumn(name = "vbon5_id", referencedColumnName = "id", insertable = false, updatable = false),
			@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private VirtualDocument		vbon5;
	/**
	 * Virtual course slot, the counterpart of courseBonId. Each of the two course setters clears
	 * the other one.
	 */
	@Column(name = "vcourse_bon_id", nullable = true)
	private Integer				vcourseBonId;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = VirtualDocumentImpl.class)
	@JoinColumns(value = { @JoinColumn(name = "vcourse_bon_id", referencedColumnName = "id", insertable = false, updatable = false),
			@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private VirtualDocument		vcourseBon;

	/**
	 * The twenty numbered price slots are stored as Long with a default of 0. A new price
	 * therefore reads 0 in every slot until it is set. The getters unbox the value to long.
	 */
	@Column(name = "price1")
	private Long				price1									= 0l;
	@Column(name = "price2")
	private Long				price2									= 0l;
	@Column(name = "price3")
	private Long				price3									= 0l;
	@Column(name = "price4")
	private Long				price4									= 0l;
	@Column(name = "price5")
	private Long				price5									= 0l;
	@Column(name = "price6")
	private Long				price6									= 0l;
	@Column(name = "price7")
	private Long				price7									= 0l;
	@Column(name = "price8")
	private Long				price8									= 0l;
	@Column(name = "price9")
	private Long				price9									= 0l;
	@Column(name = "price10")
	private Long				price10									= 0l;
	@Column(name = "price11")
	private Long				price11									= 0l;
	@Column(name = "price12")
	private Long				price12									= 0l;
	@Column(name = "price13")
	private Long				price13									= 0l;
	@Column(name = "price14")
	private Long				price14									= 0l;
	@Column(name = "price15")
	private Long				price15									= 0l;
	@Column(name = "price16")
	private Long				price16									= 0l;
	@Column(name = "price17")
	private Long				price17									= 0l;
	@Column(name = "price18")
	private Long				price18									= 0l;
	@Column(name = "price19")
	private Long				price19									= 0l;
	@Column(name = "price20")
	private Long				price20									= 0l;
	/**
	 * The per-unit price and the fixed price are separate columns. Both default to 0 and are set
	 * independently of the numbered slots.
	 */
	@Column(name = "price_per_unit")
	private Long				pricePerUnit							= 0l;
	@Column(name = "price_fixed")
	private Long				fixedPrice								= 0l;

	/**
	 * Optional mapping text for price slot 1, with one field per slot up to 20. Each setter
	 * replaces blank text and the exact literal "DD Mapping" with null, so after a setter call any
	 * non-null value holds at least one non-whitespace character.
	 */
	@Column(name = "pricemap1", nullable = true)
	private String				priceMapping1							= null;
	@Column(name = "pricemap2", nullable = true)
	private String				priceMapping2							= null;
	@Column(name = "pricemap3", nullable = true)
	private String				priceMapping3							= null;
	@Column(name = "pricemap4", nullable = true)
	private String				priceMapping4							= null;
	@Column(name = "pricemap5", nullable = true)
	private String				priceMapping5							= null;
	@Column(name = "pricemap6", nullable = true)
	private String				priceMapping6							= null;
	@Column(name = "pricemap7", nullable = true)
	private String				priceMapping7							= null;
	@Column(name = "pricemap8", nullable = true)
	private String				priceMapping8							= null;
	@Column(name = "pricemap9", nullable = true)
	private String				priceMapping9							= null;
	@Column(name = "pricemap10", nullable = true)
	private String				priceMapping10							= null;
	@Column(name = "pricemap11", nullable = true)
	private String				priceMapping11							= null;
	@Column(name = "pricemap12", nullable = true)
	private String				priceMapping12							= null;
	@Column(name = "pricemap13", nullable = true)
	private String				priceMapping13							= null;
	@Column(name = "pricemap14", nullable = true)
	private String				priceMapping14							= null;
	@Column(name = "pricemap15", nullable = true)
	private String				priceMapping15							= null;
	@Column(name = "pricemap16", nullable = true)
	private String				priceMapping16							= null;
	@Column(name = "pricemap17", nullable = true)
	private String				priceMapping17							= null;
	@Column(name = "pricemap18", nullable = true)
	private String				priceMapping18							= null;
	@Column(name = "pricemap19", nullable = true)
	private String				priceMapping19							= null;
	@Column(name = "pricemap20", nullable = true)
	private String				priceMapping20							= null;

	/**
	 * The yes_no type stores these booleans in the database as 'Y' or 'N' characters.
	 */
	@Type(type = "yes_no")
	@Column(name = "manual_printing")
	private boolean				manualPrinting							= false;

	/**
	 * New prices start active. This flag defaults to true, while every other yes/no flag in the
	 * class starts as false.
	 */
	@Type(type = "yes_no")
	@Column(name = "is_active", length = 1)
	private boolean				active									= true;

	@Type(type = "yes_no")
	@Column(name = "open_price")
	private boolean				openPrice								= false;

	@Type(type = "yes_no")
	@Column(name = "weighting_article")
	private boolean				weightingArticle						= false;

	@Type(type = "yes_no")
	@Column(name = "with_fax")
	private boolean				withFax									= false;

	@Type(type = "yes_no")
	@Column(name = "show_tenders")
	private boolean				showTenders								= false;

	@Type(type = "yes_no")
	@Column(name = "cancellationreason")
	private boolean				cancellationReasonMandatory				= false;

	/**
	 * Cascade covers PERSIST and MERGE only, so deleting this price removes just the join rows,
	 * not the linked SalesArticle entities. Take care when sharing articles between prices.
	 */
	@ManyToMany(targetEntity = SalesArticleImpl.class, cascade = { CascadeType.PERSIST, CascadeType.MERGE }, fetch = FetchType.LAZY)
	@JoinTable(name = "TenderAssociation", joinColumns = { @JoinColumn(name = "article_price_id"), @JoinColumn(name = "organization1_id") }, inverseJoinColumns = {
			@JoinColumn(name = "tender_article_id"), @JoinColumn(name = "organization2_id") })
	private Collection<SalesArticle>	tenderArticles						= new ArrayList<SalesArticle>();

	/**
	 * Has its own join table with the same column layout as tenderArticles. The two lists are
	 * independent: adding an article to one does not touch the other.
	 */
	@ManyToMany(targetEntity = SalesArticleImpl.class, cascade = { CascadeType.PERSIST, CascadeType.MERGE }, fetch = FetchType.LAZY)
	@JoinTable(name = "TenderExclusiveAssociation", joinColumns = { @JoinColumn(name = "article_price_id"), @JoinColumn(name = "organization1_id") }, inverseJoinColumns = {
			@JoinColumn(name = "tender_article_id"), @JoinColumn(name = "organization2_id") })
	private Collection<SalesArticle>	tenderExclusiveArticles					= new ArrayList<SalesArticle>();

	/**
	 * Chain links use the same cascade as the tender lists.
	 */
	@ManyToMany(targetEntity = SalesArticleImpl.class, cascade = { CascadeType.PERSIST, CascadeType.MERGE }, fetch = FetchType.LAZY)
	@JoinTable(name = "ChainAssociation", joinColumns = { @JoinColumn(name = "article_price_id"), @JoinColumn(name = "organization1_id") }, inverseJoinColumns = {
			@JoinColumn(name = "chain_article_id"), @JoinColumn(name = "organization2_id") })
	private Collection<SalesArticle>	chainArticles							= new ArrayList<SalesArticle>();

	/**
	 * Nullable in the schema, with an in-memory default of 0. The getter turns a null read from
	 * the database into 0, so callers always receive an int.
	 */
	@Column(name = "preparation_time", nullable = true)
	private Integer				preparationTime							= 0;
	@Column(name = "controlling_time", nullable = true)
	private Integer				controllingTime							= 0;
	/**
	 * Nullable like the two times above. getBonDelay maps a null value to 0.
	 */
	@Column(name = "bon_delay", nullable = true)
	private Integer				bonDelay								= 0;

	/**
	 * salesarticleprices_id and organization2_id carry this price's key, while tag_id and
	 * organization1_id carry the tag's key. The organization numbering here is the reverse of the
	 * tender and chain tables, where organization1_id belongs to the price. Keep this in mind when
	 * writing queries against this table.
	 */
	@ManyToMany(targetEntity = TagImpl.class, cascade = { CascadeType.PERSIST, CascadeType.MERGE }, fetch = FetchType.LAZY)
	@JoinTable(name = "Tags_SalesArticlePrices", joinColumns = { @JoinColumn(name = "salesarticleprices_id "), @JoinColumn(name = "organization2_id") }, inverseJoinColumns = {
			@JoinColumn(name = "tag_id"), @JoinColumn(name = "organization1_id") })
	private Collection<Tag>				tags									= new ArrayList<Tag>();

	/**
	 * Follows the same column layout as tags. Deleting the price removes the join rows, not the
	 * linked MecCode entities.
	 */
	@ManyToMany(targetEntity = MecCodeImpl.class, cascade = { CascadeType.PERSIST, CascadeType.MERGE }, fetch = FetchType.LAZY)
	@JoinTable(name = "TenderMecAssociation", joinColumns = { @JoinColumn(name = "salesarticleprices_id "), @JoinColumn(name = "organization2_id") }, inverseJoinColumns = {
			@JoinColumn(name = "meccode_id"), @JoinColumn(name = "organization1_id") })
	private Collection<MecCode>			tenderMeccodes							= new ArrayList<MecCode>();

	/**
	 * Optional stock article. A null id and a null object both mean that none is linked.
	 * setStockArticle fills the two together.
	 */
	@Column(name = "stockarticle_id", nullable = true)
	private Integer						stockArticleId							= null;
	/**
	 * The only eager association in the class. The stock article is loaded along with the price,
	 * while the article, menu card, site, VAT, document and collection links are all lazy.
	 */
	@ManyToOne(fetch = FetchType.EAGER, targetEntity = StockArticleImpl.class)
	@JoinColumns(value = { @JoinColumn(name = "stockarticle_id", referencedColumnName = "id", insertable = false, updatable = false),
			@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private StockArticle				stockArticle							= null;

	/**
	 * Has no initializer, so a new price starts with false here, as it does for rabattable below.
	 */
	@Type(type = "yes_no")
	@Column(name = "provision_free")
	private boolean						provisionFree;

	@Type(type = "yes_no")
	@Column(name = "rabatt_able")
	private boolean						rabattable;

	/** 
	 * @see amadeus.branch.article.SalesArticlePrice#getTags()
	 */
	@Override
	public Collection<Tag> getTags() {

		// Returns the mapped collection itself, not a copy. Adding or removing tags through it
		// changes the join rows at the next flush, and cascading persist and merge carry new or
		// detached tags along.
		return this.tags;
	}

	/** 
	 * @see amadeus.branch.article.SalesArticlePrice#getTenderMecCodes()
	 */
	@Override
	public Collection<MecCode> getTenderMecCodes() {

		// Also the live collection. Changes to it are written through the TenderMecAssociation
		// join table.
		return this.tenderMeccodes;
	}

	/**
	 * Constructor
	 */
	public SalesArticlePriceImpl() {

		// Creates an empty key. setId and setOrganization fill it later, and both must run before
		// the price is persisted because nothing else assigns a key.
		this.pk = new AmadeusPK();
	}

	/** 
	 * @see amadeus.branch.article.SalesArticlePrice#getId()
	 */
	@Override
	public int getId() {

		// Reads only the id part of the composite key. It identifies a price only together with
		// the organization part.
		return pk.getId();
	}

	/**
	 * <p>Setzt die id des Preises</p>
	 * @param id der neue Identifikator
	 */
	public void setId(int id) {

		// Writes into the existing key object. The id must not change once the entity is managed,
		// because JPA does not allow a managed entity's identifier to change.
		pk.setAmadeusId(id);
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getOrganization()
	 */
	@Override
	public Organization getOrganization() {

		// The organization is not stored as an association. Each call looks it up again from the
		// stored organization id through OrganizationProxy.
		return OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId());
	}

	/**
	 * <p>Setzt die Organisation des Preises</p>
	 * @param organization die Organisation, die den Preis verwendet
	 */
	public void setOrganization(Organization organization) {

		// Only the organization's id is kept. A null organization throws NullPointerException
		// here.
		pk.setAmadeusOrganizationId(organization.getId());
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#isActive()
	 */
	@Override
	public boolean isActive() {

		return active;
	}

	/**
	 * <p>Setzt ob ein Preis aktiv ist oder nicht</p>
	 * @param active <code>true</code> wenn der Preis aktiv ist
	 */
	@Override
	public void setActive(boolean active) {

		this.active = active;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getArticle()
	 */
	@Override
	public SalesArticle getArticle() {

		return article;
	}

	/**
	 * <p>Setzt den Artikel des Preises</p>
	 * @param article der Artikel des Preises
	 */
	public void setArticle(SalesArticle article) {

		// The id is copied because articleId is the column actually written; the object only
		// serves reads. A null article throws NullPointerException here, which matches the
		// non-null article_id column.
		this.articleId = article.getId();
		this.article = article;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getTenderArticles()
	 */
	@Override
	public Collection<SalesArticle> getTenderArticles() {

		return tenderArticles;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getTenderExclusiveArticles()
	 */
	@Override
	public Collection<SalesArticle> getTenderExclusiveArticles() {

		return tenderExclusiveArticles;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getChainArticles()
	 */
	@Override
	public Collection<SalesArticle> getChainArticles() {

		return chainArticles;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getMenuCard()
	 */
	@Override
	public MenuCard getMenuCard() {

		return menuCard;
	}

	/**
	 * <p>Setzt die Speisekarte der Preisbindung</p>
	 * @param menuCard die Speisekarte der Preisbindung
	 */
	public void setMenuCard(MenuCard menuCard) {

		// Same pattern as setArticle: menucard_id is written from the id, and the object only
		// serves reads. A null menu card is rejected by the dereference.
		this.menuCardId = menuCard.getId();
		this.menuCard = menuCard;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getSite()
	 */
	@Override
	public Site getSite() {

		return site;
	}

	/**
	 * <p>Setzt den Ort des Preises</p>
	 * @param site der Ort des Preises
	 */
	public void setSite(Site site) {

		// Copies the site id into the writable site_id column. A null site throws
		// NullPointerException.
		this.siteId = site.getId();
		this.site = site;
	}

	/** 
	 * @see amadeus.branch.article.SalesArticlePrice#getVat1()
	 */
	@Override
	public Vat getVat1() {

		return this.vat1;
	}

	/** 
	 * @see amadeus.branch.article.SalesArticlePrice#setVat1(amadeus.branch.article.Vat)
	 */
	@Override
	public void setVat1(Vat vat) {

		// Null clears the slot. For example, setVat1(null) leaves both vat1Id and vat1 null, while
		// a VAT with id 3 puts 3 into vat1_id.
		this.vat1Id = vat != null ? vat.getId() : null;
		this.vat1 = vat;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getVat2()
	 */
	@Override
	public Vat getVat2() {

		return this.vat2;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#setVat2(amadeus.branch.article.Vat)
	 */
	@Override
	public void setVat2(Vat vat) {

		// Same null handling as setVat1, applied to the second slot.
		this.vat2Id = vat != null ? vat.getId() : null;
		this.vat2 = vat;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getVat3()
	 */
	@Override
	public Vat getVat3() {

		return this.vat3;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#setVat3(amadeus.branch.article.Vat)
	 */
	@Override
	public void setVat3(Vat vat) {

		// Same null handling as setVat1, applied to the third slot.
		this.vat3Id = vat != null ? vat.getId() : null;
		this.vat3 = vat;
	}

	/** 
	 * @see amadeus.branch.article.SalesArticlePrice#getBon1()
	 */
	@Override
	public Document getBon1() {

		return this.bon1;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#setBon1(amadeus.branch.documents.Document)
	 */
	@Override
	public void setBon1(Document document) {

		// Setting a printed document in slot 1 clears any virtual document there. For example,
		// with vbon1Id at 12, setBon1 with a document of id 4 leaves bon1Id at 4 and vbon1Id null.
		// Passing null clears both members of the pair.
		this.bon1Id = document != null ? document.getId() : null;
		this.bon1 = document;
		// Clearing the virtual pair keeps the two columns of one slot from both pointing at
		// documents. setVBon1 does the mirror step.
		vbon1Id = null;
		vbon1 = null;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getBon2()
	 */
	@Override
	public Document getBon2() {

		return this.bon2;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#setBon2(amadeus.branch.documents.Document)
	 */
	@Override
	public void setBon2(Document document) {

		// Same exclusive pairing as setBon1, for printed slot 2 against vbon2.
		this.bon2Id = document != null ? document.getId() : null;
		this.bon2 = document;
		vbon2Id = null;
		vbon2 = null;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getBon3()
	 */
	@Override
	public Document getBon3() {

		return this.bon3;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#setBon3(amadeus.branch.documents.Document)
	 */
	@Override
	public void setBon3(Document bon3) {

		// Slot 3. The parameter shadows the field, hence the this prefix on the first two
		// assignments; the virtual fields have no such clash.
		this.bon3Id = bon3 != null ? bon3.getId() : null;
		this.bon3 = bon3;
		vbon3Id = null;
		vbon3 = null;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getBon4()
	 */
	@Override
	public Document getBon4() {

		return this.bon4;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#setBon4(amadeus.branch.documents.Document)
	 */
	@Override
	public void setBon4(Document bon4) {

		// Slot 4: a printed document replaces any virtual one, and null empties both.
		this.bon4Id = bon4 != null ? bon4.getId() : null;
		this.bon4 = bon4;
		vbon4Id = null;
		vbon4 = null;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getBon5()
	 */
	@Override
	public Document getBon5() {

		return this.bon5;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getCourseBon()
	 */
	@Override
	public Document getCourseBon() {

		return this.courseBon;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#setBon5(amadeus.branch.documents.Document)
	 */
	@Override
	public void setBon5(Document bon5) {

		// Slot 5: a printed document replaces any virtual one, and null empties both.
		this.bon5Id = bon5 != null ? bon5.getId() : null;
		this.bon5 = bon5;
		vbon5Id = null;
		vbon5 = null;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#setCourseBon(amadeus.branch.documents.Document)
	 */
	@Override
	public void setCourseBon(Document courseBon) {

		// Course slot. A printed course document drops any virtual course document, and null
		// clears both.
		this.courseBonId = courseBon != null ? courseBon.getId() : null;
		this.courseBon = courseBon;
		vcourseBonId = null;
		vcourseBon = null;
	}

	/** 
	 * @see amadeus.branch.article.SalesArticlePrice#getVBon1()
	 */
	@Override
	public VirtualDocument getVBon1() {

		return this.vbon1;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#setVBon1(amadeus.branch.documents.VirtualDocument)
	 */
	@Override
	public void setVBon1(VirtualDocument document) {

		// Mirror of setBon1: a virtual document replaces any printed one in slot 1. If setBon1
		// runs first and setVBon1 afterwards, only the virtual document remains, so the last call
		// wins.
		this.vbon1Id = document != null ? document.getId() : null;
		this.vbon1 = document;
		bon1Id = null;
		bon1 = null;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getVBon2()
	 */
	@Override
	public VirtualDocument getVBon2() {

		return this.vbon2;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#setVBon2(amadeus.branch.documents.VirtualDocument)
	 */
	@Override
	public void setVBon2(VirtualDocument document) {

		// Slot 2 mirror. Afterwards getBon2 returns null whatever it held before.
		this.vbon2Id = document != null ? document.getId() : null;
		this.vbon2 = document;
		bon2Id = null;
		bon2 = null;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getVBon3()
	 */
	@Override
	public VirtualDocument getVBon3() {

		return this.vbon3;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#setVBon3(amadeus.branch.documents.VirtualDocument)
	 */
	@Override
	public void setVBon3(VirtualDocument vbon3) {

		// Slot 3 mirror. The parameter shadows the field, as in setBon3.
		this.vbon3Id = vbon3 != null ? vbon3.getId() : null;
		this.vbon3 = vbon3;
		bon3Id = null;
		bon3 = null;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getVBon4()
	 */
	@Override
	public VirtualDocument getVBon4() {

		return this.vbon4;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#setVBon4(amadeus.branch.documents.VirtualDocument)
	 */
	@Override
	public void setVBon4(VirtualDocument vbon4) {

		// Slot 4 mirror. Passing null leaves both bon4 and vbon4 empty.
		this.vbon4Id = vbon4 != null ? vbon4.getId() : null;
		this.vbon4 = vbon4;
		bon4Id = null;
		bon4 = null;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getVBon5()
	 */
	@Override
	public VirtualDocument getVBon5() {

		return this.vbon5;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getVCourseBon()
	 */
	@Override
	public VirtualDocument getVCourseBon() {

		return this.vcourseBon;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#setVBon5(amadeus.branch.documents.VirtualDocument)
	 */
	@Override
	public void setVBon5(VirtualDocument vbon5) {

		// Slot 5 mirror. After setVBon5(v), getBon5 returns null.
		this.vbon5Id = vbon5 != null ? vbon5.getId() : null;
		this.vbon5 = vbon5;
		bon5Id = null;
		bon5 = null;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#setVCourseBon(amadeus.branch.documents.VirtualDocument)
	 */
	@Override
	public void setVCourseBon(VirtualDocument courseBon) {

		this.vcourseBonId = courseBon != null ? courseBon.getId() : null;
		this.vcourseBon = courseBon;
		courseBonId = null;
		// The this prefix is required because the parameter is also named courseBon. Without it,
		// the parameter would be cleared instead of the field.
		this.courseBon = null;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPrice1()
	 */
	@Override
	public long getPrice1() {

		// Unboxes the Long field. The value is returned as stored, with no scaling or rounding in
		// this class.
		return price1;
	}

	/**
	 * <p>Setzt Preis 1 des Artikels</p>
	 * @param price1 Preis 1 des Artikels
	 */
	@Override
	public void setPrice1(long price1) {

		// Boxes the value into the Long field. Any long, including a negative one, is accepted
		// without checks.
		this.price1 = price1;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPrice2()
	 */
	@Override
	public long getPrice2() {

		return price2;
	}

	/**
	 * <p>Setzt Preis 2 des Artikels</p>
	 * @param price2 Preis 2 des Artikels
	 */
	@Override
	public void setPrice2(long price2) {

		this.price2 = price2;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPrice3()
	 */
	@Override
	public long getPrice3() {

		return price3;
	}

	/**
	 * <p>Setzt Preis 3 des Artikels</p>
	 * @param price3 Preis 3 des Artikels
	 */
	@Override
	public void setPrice3(long price3) {

		this.price3 = price3;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPrice4()
	 */
	@Override
	public long getPrice4() {

		return price4;
	}

	/**
	 * <p>Setzt Preis 4 des Artikels</p>
	 * @param price4 Preis 4 des Artikels
	 */
	@Override
	public void setPrice4(long price4) {

		this.price4 = price4;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPrice5()
	 */
	@Override
	public long getPrice5() {

		return price5;
	}

	/**
	 * <p>Setzt Preis 5 des Artikels</p>
	 * @param price5 Preis 5 des Artikels
	 */
	@Override
	public void setPrice5(long price5) {

		this.price5 = price5;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPrice6()
	 */
	@Override
	public long getPrice6() {

		return price6;
	}

	/**
	 * <p>Setzt Preis 6 des Artikels</p>
	 * @param price6 Preis 6 des Artikels
	 */
	@Override
	public void setPrice6(long price6) {

		this.price6 = price6;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPrice7()
	 */
	@Override
	public long getPrice7() {

		return price7;
	}

	/**
	 * <p>Setzt Preis 7 des Artikels</p>
	 * @param price7 Preis 7 des Artikels
	 */
	@Override
	public void setPrice7(long price7) {

		this.price7 = price7;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPrice8()
	 */
	@Override
	public long getPrice8() {

		return price8;
	}

	/**
	 * <p>Setzt Preis 8 des Artikels</p>
	 * @param price8 Preis 8 des Artikels
	 */
	@Override
	public void setPrice8(long price8) {

		this.price8 = price8;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPrice9()
	 */
	@Override
	public long getPrice9() {

		return price9;
	}

	/**
	 * <p>Setzt Preis 9 des Artikels</p>
	 * @param price9 Preis 9 des Artikels
	 */
	@Override
	public void setPrice9(long price9) {

		this.price9 = price9;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPrice10()
	 */
	@Override
	public long getPrice10() {

		// Slots 1 to 20 are separate fields with separate accessors. There is no indexed access,
		// so code that works across slots must call each numbered method.
		return price10;
	}

	/**
	 * <p>Setzt Preis 10 des Artikels</p>
	 * @param price10 Preis 10 des Artikels
	 */
	@Override
	public void setPrice10(long price10) {

		this.price10 = price10;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPrice11()
	 */
	@Override
	public long getPrice11() {

		return price11;
	}

	/**
	 * <p>Setzt Preis 11 des Artikels</p>
	 * @param price11 Preis 11 des Artikels
	 */
	@Override
	public void setPrice11(long price11) {

		this.price11 = price11;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPrice12()
	 */
	@Override
	public long getPrice12() {

		return price12;
	}

	/**
	 * <p>Setzt Preis 12 des Artikels</p>
	 * @param price12 Preis 12 des Artikels
	 */
	@Override
	public void setPrice12(long price12) {

		this.price12 = price12;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPrice13()
	 */
	@Override
	public long getPrice13() {

		return price13;
	}

	/**
	 * <p>Setzt Preis 13 des Artikels</p>
	 * @param price13 Preis 13 des Artikels
	 */
	@Override
	public void setPrice13(long price13) {

		this.price13 = price13;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPrice14()
	 */
	@Override
	public long getPrice14() {

		return price14;
	}

	/**
	 * <p>Setzt Preis 14 des Artikels</p>
	 * @param price14 Preis 14 des Artikels
	 */
	@Override
	public void setPrice14(long price14) {

		this.price14 = price14;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPrice15()
	 */
	@Override
	public long getPrice15() {

		return price15;
	}

	/**
	 * <p>Setzt Preis 15 des Artikels</p>
	 * @param price15 Preis 15 des Artikels
	 */
	@Override
	public void setPrice15(long price15) {

		this.price15 = price15;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPrice16()
	 */
	@Override
	public long getPrice16() {

		return price16;
	}

	/**
	 * <p>Setzt Preis 16 des Artikels</p>
	 * @param price16 Preis 16 des Artikels
	 */
	@Override
	public void setPrice16(long price16) {

		this.price16 = price16;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPrice17()
	 */
	@Override
	public long getPrice17() {

		return price17;
	}

	/**
	 * <p>Setzt Preis 17 des Artikels</p>
	 * @param price17 Preis 17 des Artikels
	 */
	@Override
	public void setPrice17(long price17) {

		this.price17 = price17;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPrice18()
	 */
	@Override
	public long getPrice18() {

		return price18;
	}

	/**
	 * <p>Setzt Preis 18 des Artikels</p>
	 * @param price18 Preis 18 des Artikels
	 */
	@Override
	public void setPrice18(long price18) {

		this.price18 = price18;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPrice19()
	 */
	@Override
	public long getPrice19() {

		return price19;
	}

	/**
	 * <p>Setzt Preis 19 des Artikels</p>
	 * @param price19 Preis 19 des Artikels
	 */
	@Override
	public void setPrice19(long price19) {

		this.price19 = price19;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPrice20()
	 */
	@Override
	public long getPrice20() {

		return price20;
	}

	/**
	 * <p>Setzt Preis 20 des Artikels</p>
	 * @param price20 Preis 20 des Artikels
	 */
	@Override
	public void setPrice20(long price20) {

		// The last numbered slot. The setter only assigns; no relation to the other slots or to
		// the fixed price is enforced.
		this.price20 = price20;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPricePerUnit()
	 */
	@Override
	public long getPricePerUnit() {

		return pricePerUnit;
	}

	/** 
	 * @see amadeus.branch.article.SalesArticlePrice#setPricePerUnit(long)
	 */
	@Override
	public void setPricePerUnit(long pricePerUnit) {

		// Assigned as given, independently of weightingArticle and of the numbered slots.
		this.pricePerUnit = pricePerUnit;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getFixedPrice()
	 */
	@Override
	public long getFixedPrice() {

		return this.fixedPrice;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#setFixedPrice(long)
	 */
	@Override
	public void setFixedPrice(long fixedPrice) {

		// Assigned as given. Nothing in this class chooses between the fixed price and the
		// numbered slots.
		this.fixedPrice = fixedPrice;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#isOpenPrice()
	 */
	@Override
	public boolean isOpenPrice() {

		// Returns the stored flag only. Within this class it does not change how any price value
		// is stored or returned.
		return openPrice;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#setOpenPrice(boolean)
	 */
	@Override
	public void setOpenPrice(boolean openPrice) {

		this.openPrice = openPrice;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#isWeightingArticle()
	 */
	@Override
	public boolean isWeightingArticle() {

		return weightingArticle;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#setWeightingArticle(boolean)
	 */
	@Override
	public void setWeightingArticle(boolean weightingArticle) {

		// A plain flag; setting it changes neither pricePerUnit nor any numbered price.
		this.weightingArticle = weightingArticle;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#isWithFax()
	 */
	@Override
	public boolean isWithFax() {

		return withFax;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#setWithFax(boolean)
	 */
	@Override
	public void setWithFax(boolean withFax) {

		this.withFax = withFax;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#showTenders()
	 */
	@Override
	public boolean showTenders() {

		// Returns the stored flag. Nothing in this class ties it to whether the tender lists are
		// empty.
		return showTenders;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#setShowTenders(boolean)
	 */
	@Override
	public void setShowTenders(boolean showTenders) {

		this.showTenders = showTenders;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#isCancellationReasonMandatory()
	 */
	@Override
	public boolean isCancellationReasonMandatory() {

		return cancellationReasonMandatory;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#setCancellationReasonMandatory(boolean)
	 */
	@Override
	public void setCancellationReasonMandatory(boolean cancellationReasonMandatory) {

		// Stored as 'Y' or 'N' through the yes_no type when the row is saved.
		this.cancellationReasonMandatory = cancellationReasonMandatory;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPreparationTime()
	 */
	@Override
	public int getPreparationTime() {

		// A null column value, possible because preparation_time is nullable, comes back as 0
		// instead of failing on unboxing.
		return preparationTime != null ? preparationTime.intValue() : 0;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#setPreparationTime(int)
	 */
	@Override
	public void setPreparationTime(int seconds) {

		// Boxed on assignment. After any setter call the field is non-null, so the getter's null
		// branch matters only for rows loaded with a null column.
		this.preparationTime = seconds;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getControllingTime()
	 */
	@Override
	public int getControllingTime() {

		// Same null-to-0 mapping as getPreparationTime, for the nullable controlling_time column.
		return controllingTime != null ? controllingTime.intValue() : 0;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#setControllingTime(int)
	 */
	@Override
	public void setControllingTime(int seconds) {

		this.controllingTime = seconds;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getBonDelay()
	 */
	@Override
	public int getBonDelay() {

		// Same null-to-0 mapping, for the nullable bon_delay column.
		return this.bonDelay != null ? this.bonDelay.intValue() : 0;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#setBonDelay(int)
	 */
	@Override
	public void setBonDelay(int delay) {

		// No range check: negative values are stored as given.
		this.bonDelay = delay;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPriceMapping1()
	 */
	@Override
	public String getPriceMapping1() {

		return priceMapping1;
	}

	/**
	 * <p>Setzt die Zuordnung des Preises 1 des Artikels; leer oder "DD Mapping" ergibt null</p>
	 * @param map Zuordnung des Preises 1 des Artikels
	 */
	@Override
	public void setPriceMapping1(String map) {

		// Whitespace is only tested, not removed: " A1 " is stored as " A1 ", and "   " becomes
		// null. The literal comparison is exact, so " DD Mapping" with a leading space is kept.
		priceMapping1 = (StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map)) ? map : null;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPriceMapping2()
	 */
	@Override
	public String getPriceMapping2() {

		return priceMapping2;
	}

	/**
	 * <p>Setzt die Zuordnung des Preises 2 des Artikels</p>
	 * @param map Zuordnung des Preises 2 des Artikels
	 */
	@Override
	public void setPriceMapping2(String map) {

		// Same rule as slot 1. trimToNull only decides whether the value is blank; the stored
		// value is the argument exactly as passed.
		priceMapping2 = (StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map)) ? map : null;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPriceMapping3()
	 */
	@Override
	public String getPriceMapping3() {

		return priceMapping3;
	}

	/**
	 * <p>Setzt die Zuordnung des Preises 3 des Artikels</p>
	 * @param map Zuordnung des Preises 3 des Artikels
	 */
	@Override
	public void setPriceMapping3(String map) {

		priceMapping3 = (StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map)) ? map : null;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPriceMapping4()
	 */
	@Override
	public String getPriceMapping4() {

		return priceMapping4;
	}

	/**
	 * <p>Setzt die Zuordnung des Preises 4 des Artikels</p>
	 * @param map Zuordnung des Preises 4 des Artikels
	 */
	@Override
	public void setPriceMapping4(String map) {

		priceMapping4 = (StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map)) ? map : null;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPriceMapping5()
	 */
	@Override
	public String getPriceMapping5() {

		return priceMapping5;
	}

	/**
	 * <p>Setzt die Zuordnung des Preises 5 des Artikels</p>
	 * @param map Zuordnung des Preises 5 des Artikels
	 */
	@Override
	public void setPriceMapping5(String map) {

		priceMapping5 = (StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map)) ? map : null;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPriceMapping6()
	 */
	@Override
	public String getPriceMapping6() {

		return priceMapping6;
	}

	/**
	 * <p>Setzt die Zuordnung des Preises 6 des Artikels</p>
	 * @param map Zuordnung des Preises 6 des Artikels
	 */
	@Override
	public void setPriceMapping6(String map) {

		priceMapping6 = (StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map)) ? map : null;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPriceMapping7()
	 */
	@Override
	public String getPriceMapping7() {

		return priceMapping7;
	}

	/**
	 * <p>Setzt die Zuordnung des Preises 7 des Artikels</p>
	 * @param map Zuordnung des Preises 7 des Artikels
	 */
	@Override
	public void setPriceMapping7(String map) {

		priceMapping7 = (StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map)) ? map : null;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPriceMapping8()
	 */
	@Override
	public String getPriceMapping8() {

		return priceMapping8;
	}

	/**
	 * <p>Setzt die Zuordnung des Preises 8 des Artikels</p>
	 * @param map Zuordnung des Preises 8 des Artikels
	 */
	@Override
	public void setPriceMapping8(String map) {

		priceMapping8 = (StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map)) ? map : null;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPriceMapping9()
	 */
	@Override
	public String getPriceMapping9() {

		return priceMapping9;
	}

	/**
	 * <p>Setzt die Zuordnung des Preises 9 des Artikels</p>
	 * @param map Zuordnung des Preises 9 des Artikels
	 */
	@Override
	public void setPriceMapping9(String map) {

		priceMapping9 = (StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map)) ? map : null;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPriceMapping10()
	 */
	@Override
	public String getPriceMapping10() {

		return priceMapping10;
	}

	/**
	 * <p>Setzt die Zuordnung des Preises 10 des Artikels</p>
	 * @param map Zuordnung des Preises 10 des Artikels
	 */
	@Override
	public void setPriceMapping10(String map) {

		// Same blank and literal filtering as the other mapping setters, for slot 10.
		priceMapping10 = (StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map)) ? map : null;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPriceMapping11()
	 */
	@Override
	public String getPriceMapping11() {

		return priceMapping11;
	}

	/**
	 * <p>Setzt die Zuordnung des Preises 11 des Artikels</p>
	 * @param map Zuordnung des Preises 11 des Artikels
	 */
	@Override
	public void setPriceMapping11(String map) {

		priceMapping11 = (StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map)) ? map : null;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPriceMapping12()
	 */
	@Override
	public String getPriceMapping12() {

		return priceMapping12;
	}

	/**
	 * <p>Setzt die Zuordnung des Preises 12 des Artikels</p>
	 * @param map Zuordnung des Preises 12 des Artikels
	 */
	@Override
	public void setPriceMapping12(String map) {

		priceMapping12 = (StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map)) ? map : null;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPriceMapping13()
	 */
	@Override
	public String getPriceMapping13() {

		return priceMapping13;
	}

	/**
	 * <p>Setzt die Zuordnung des Preises 13 des Artikels</p>
	 * @param map Zuordnung des Preises 13 des Artikels
	 */
	@Override
	public void setPriceMapping13(String map) {

		priceMapping13 = (StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map)) ? map : null;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPriceMapping14()
	 */
	@Override
	public String getPriceMapping14() {

		return priceMapping14;
	}

	/**
	 * <p>Setzt die Zuordnung des Preises 14 des Artikels</p>
	 * @param map Zuordnung des Preises 14 des Artikels
	 */
	@Override
	public void setPriceMapping14(String map) {

		priceMapping14 = (StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map)) ? map : null;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPriceMapping15()
	 */
	@Override
	public String getPriceMapping15() {

		return priceMapping15;
	}

	/**
	 * <p>Setzt die Zuordnung des Preises 15 des Artikels</p>
	 * @param map Zuordnung des Preises 15 des Artikels
	 */
	@Override
	public void setPriceMapping15(String map) {

		priceMapping15 = (StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map)) ? map : null;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPriceMapping16()
	 */
	@Override
	public String getPriceMapping16() {

		return priceMapping16;
	}

	/**
	 * <p>Setzt die Zuordnung des Preises 16 des Artikels</p>
	 * @param map Zuordnung des Preises 16 des Artikels
	 */
	@Override
	public void setPriceMapping16(String map) {

		priceMapping16 = (StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map)) ? map : null;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPriceMapping17()
	 */
	@Override
	public String getPriceMapping17() {

		return priceMapping17;
	}

	/**
	 * <p>Setzt die Zuordnung des Preises 17 des Artikels</p>
	 * @param map Zuordnung des Preises 17 des Artikels
	 */
	@Override
	public void setPriceMapping17(String map) {

		priceMapping17 = (StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map)) ? map : null;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPriceMapping18()
	 */
	@Override
	public String getPriceMapping18() {

		return priceMapping18;
	}

	/**
	 * <p>Setzt die Zuordnung des Preises 18 des Artikels</p>
	 * @param map Zuordnung des Preises 18 des Artikels
	 */
	@Override
	public void setPriceMapping18(String map) {

		priceMapping18 = (StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map)) ? map : null;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPriceMapping19()
	 */
	@Override
	public String getPriceMapping19() {

		return priceMapping19;
	}

	/**
	 * <p>Setzt die Zuordnung des Preises 19 des Artikels</p>
	 * @param map Zuordnung des Preises 19 des Artikels
	 */
	@Override
	public void setPriceMapping19(String map) {

		priceMapping19 = (StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map)) ? map : null;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#getPriceMapping20()
	 */
	@Override
	public String getPriceMapping20() {

		return priceMapping20;
	}

	/**
	 * <p>Setzt die Zuordnung des Preises 20 des Artikels</p>
	 * @param map Zuordnung des Preises 20 des Artikels
	 */
	@Override
	public void setPriceMapping20(String map) {

		// Same filtering, for the last mapping slot. A null argument also yields null, because
		// trimToNull returns null for it.
		priceMapping20 = (StringUtils.trimToNull(map) != null && !"DD Mapping".equals(map)) ? map : null;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#setManualPrinting(boolean)
	 */
	@Override
	public void setManualPrinting(boolean manualPrinting) {

		this.manualPrinting = manualPrinting;
	}

	/**
	 * @see amadeus.branch.article.SalesArticlePrice#isManualPrinting()
	 */
	@Override
	public boolean isManualPrinting() {

		return this.manualPrinting;
	}

	/** 
	 * @see amadeus.branch.article.SalesArticlePrice#getStockArticle()
	 */
	@Override
	public StockArticle getStockArticle() {

		// Because the mapping is eager, the stock article is loaded along with the price rather
		// than on first access.
		return this.stockArticle;
	}

	/** 
	 * @see amadeus.branch.article.SalesArticlePrice#setStockArticle(amadeus.branch.article.StockArticle)
	 */
	@Override
	public void setStockArticle(StockArticle stockArticle) {

		// Null clears the link and leaves both stockarticle_id and the object null; otherwise the
		// stock article's id becomes the written column.
		this.stockArticleId = stockArticle != null ? stockArticle.getId() : null;
		this.stockArticle = stockArticle;
	}

	/** 
	 * @see amadeus.branch.article.SalesArticlePrice#isProvisionFree()
	 */
	@Override
	public boolean isProvisionFree() {

		return this.provisionFree;
	}

	/** 
	 * @see amadeus.branch.article.SalesArticlePrice#setProvisionFree(boolean)
	 */
	@Override
	public void setProvisionFree(boolean provisionFree) {

		this.provisionFree = provisionFree;
	}

	/** 
	 * @see amadeus.branch.article.SalesArticlePrice#isRabattable()
	 */
	@Override
	public boolean isRabattable() {

		// No initializer, so this reads false until set; it is stored as 'Y' or 'N'.
		return this.rabattable;
	}

	/** 
	 * @see amadeus.branch.article.SalesArticlePrice#setRabattable(boolean)
	 */
	@Override
	public void setRabattable(boolean rabattable) {

		this.rabattable = rabattable;
	}
}

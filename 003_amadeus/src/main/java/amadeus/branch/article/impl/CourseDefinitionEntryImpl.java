/*
 * Maps one entry of a course definition as a Hibernate entity, keyed by a composite id and
 * organization key. An entry belongs to a course definition and offers one option: a sales
 * article, a mec code or a mec code group. The type field records which kind applies, and each
 * option setter sets it. The other fields hold prices, counts, ordering and flags, with defaults
 * for new entries. @Proxy(lazy = false) makes Hibernate load a real instance instead of a lazy
 * proxy when this entity is referenced.
 */
package amadeus.branch.article.impl;

import amadeus.branch.article.CourseDefinition;
import amadeus.branch.article.CourseDefinitionEntry;
import amadeus.branch.article.MecCode;
import amadeus.branch.article.MecCodeGroup;
import amadeus.branch.article.SalesArticle;
import amadeus.common.Organization;
import amadeus.common.impl.AmadeusPK;
import amadeus.common.impl.OrganizationProxy;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;
import org.hibernate.annotations.Type;

@Entity(name = "CourseDefinitionEntry")
@Table(name = "CourseDefinitionEntries")
@Proxy(lazy = false)
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class CourseDefinitionEntryImpl implements CourseDefinitionEntry {

	/**
	 * Created at construction, so setId and setOrganization can fill its two parts before the
	 * entity is saved.
	 */
	@Id
	private AmadeusPK pk = new AmadeusPK();

	/**
	 * Like every id/association pair here, the id field is the writable column and the association
	 * is read-only over the same column. The setter fills both.
	 */
	@Column(name = "definition_id", nullable = false)
	private Integer definitionId;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = CourseDefinitionImpl.class)
	@JoinColumns({@JoinColumn(name = "definition_id", referencedColumnName = "id", insertable = false, updatable = false),
	              @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private CourseDefinition definition;

	@Column(name = "articleoption_id", nullable = true)
	private Integer articleoptionId;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = SalesArticleImpl.class)
	@JoinColumns({@JoinColumn(name = "articleoption_id", referencedColumnName = "id", insertable = false, updatable = false),
	             @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private SalesArticle articleoption;

	@Column(name = "meccodeoption_id", nullable = true)
	private Integer meccodeoptionId;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = MecCodeImpl.class)
	@JoinColumns({@JoinColumn(name = "meccodeoption_id", referencedColumnName = "id", insertable = false, updatable = false),
	             @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private MecCode meccodeoption;

	@Column(name = "meccodegroupoption_id", nullable = true)
	private Integer meccodegroupoptionId;
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = MecCodeGroupImpl.class)
	@JoinColumns({@JoinColumn(name = "meccodegroupoption_id", referencedColumnName = "id", insertable = false, updatable = false),
	             @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private MecCodeGroup meccodegroupoption;

	/**
	 * Boxed fields start with values, so a new entry reads as count 0, not fixed, type ARTICLE,
	 * not acquired and active.
	 */
	@Column(name = "default_count")
	private Integer defaultCount = 0;

	/**
	 * Hibernate's yes_no type stores the Boolean as the character 'Y' or 'N'.
	 */
	@Type(type = "yes_no")
	@Column(name = "is_fix")
	private Boolean fix = false;

	@Column(name = "addonprice")
	private Long addonprice = 0L;

	@Column(name = "vatcalcprice")
	private Long vatcalcprice = 0L;

	@Column(name = "option_number")
	private Integer number = 0;

	@Column(name = "sort_number")
	private Integer sortnumber = 0;

	/**
	 * STRING stores the constant's name, so renaming a CourseType constant makes rows that were
	 * already saved unreadable.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "type")
	private CourseType type = CourseType.ARTICLE;

	@Type(type = "yes_no")
	@Column(name = "acquire")
	private Boolean acquire = false;

	/**
	 * A primitive boolean; length 1 fits the single Y/N character.
	 */
	@Type(type = "yes_no")
	@Column(name = "is_active", length = 1)
	private boolean active = true;

	@Override
	public int getId() {
		return this.pk.getId();
	}

	public void setId(int id) {
		this.pk.setAmadeusId(id);
	}

	@Override
	public Organization getOrganization() {
		// The organization is not a mapped association: it is looked up through OrganizationProxy
		// from the organization id held in the key.
		return OrganizationProxy.getOrganization(this.pk.getAmadeusOrganizationId());
	}

	public void setOrganization(Organization organization) {
		// A null organization stores a null organization id in the key.
		this.pk.setAmadeusOrganizationId(organization != null ? organization.getId() : null);
	}

	@Override
	public CourseDefinition getCourseDefinition() {
		return this.definition;
	}

	public void setCourseDefinition(CourseDefinition definition) {
		this.definitionId = (definition != null) ? definition.getId() : null;
		this.definition = definition;
	}

	@Override
	public SalesArticle getArticleOption() {
		return this.articleoption;
	}

	@Override
	public void setArticleOption(SalesArticle option) {
		this.articleoptionId = (option != null) ? option.getId() : null;
		this.articleoption = option;
		this.type = CourseType.ARTICLE;
	}

	@Override
	public int getDefaultCount() {
		return this.defaultCount;
	}

	@Override
	public void setDefaultCount(int defaultCount) {
		this.defaultCount = defaultCount;
	}

	@Override
	public boolean isFix() {
		return this.fix;
	}

	@Override
	public void setFix(boolean fix) {
		this.fix = fix;
	}

	@Override
	public long getAddOnPrice() {
		return this.addonprice;
	}

	@Override
	public void setAddOnPrice(long addonprice) {
		this.addonprice = addonprice;
	}

	@Override
	public long getVatCalcPrice() {
		return this.vatcalcprice;
	}

	@Override
	public void setVatCalcPrice(long vatcalcprice) {
		this.vatcalcprice = vatcalcprice;
	}

	@Override
	public int getNumber() {
		return this.number;
	}

	@Override
	public void setNumber(int number) {
		this.number = number;
	}

	@Override
	public CourseType getCourseType() {
		return this.type;
	}

	@Override
	public void setCourseType(CourseType type) {
		this.type = type;
	}

	@Override
	public MecCode getMecCodeOption() {
		return this.meccodeoption;
	}

	@Override
	public void setMecCodeOption(MecCode mecCode) {
		this.meccodeoptionId = (mecCode != null) ? mecCode.getId() : null;
		this.meccodeoption = mecCode;
		this.type = CourseType.MECCODE;
	}

	@Override
	public MecCodeGroup getMecCodeGroupOption() {
		return this.meccodegroupoption;
	}

	@Override
	public void setMecCodeGroupOption(MecCodeGroup mecgroup) {
		this.meccodegroupoptionId = (mecgroup != null) ? mecgroup.getId() : null;
		this.meccodegroupoption = mecgroup;
		this.type = CourseType.MECCODEGROUP;
	}

	@Override
	public CourseType getType() {
		return this.type;
	}

	@Override
	public void setType(CourseType type) {
		this.type = type;
	}

	@Override
	public boolean isAcquire() {
		return this.acquire;
	}

	@Override
	public void setAcquire(boolean acquire) {
		this.acquire = acquire;
	}

	@Override
	public boolean isActive() {
		return this.active;
	}

	@Override
	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public int getSortNumber() {
		return this.sortnumber;
	}

	@Override
	public void setSortNumber(int sortNumber) {
		this.sortnumber = sortNumber;
	}
}

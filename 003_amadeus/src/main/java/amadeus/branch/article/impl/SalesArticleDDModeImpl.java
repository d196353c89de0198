/*
 * Hibernate entity for one row of SalesArticleDDModes, linking a sales article, menu card and site
 * to a DDMode plus an optional Terminal and Waiter. The key is an AmadeusPK that holds the row id
 * and the organization. Each link is held twice: as an Integer column that gets written, and as a
 * lazy read-only ManyToOne joined on that column and organization_id. The setters fill both so
 * they agree before a save. The second-level cache is nonstrict read-write, so a cached copy may
 * briefly lag behind an update.
 */
package amadeus.branch.article.impl;

import amadeus.branch.MenuCard;
import amadeus.branch.Site;
import amadeus.branch.Terminal;
import amadeus.branch.Waiter;
import amadeus.branch.article.DDMode;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.SalesArticleDDMode;
import amadeus.branch.impl.MenuCardImpl;
import amadeus.branch.impl.SiteImpl;
import amadeus.branch.impl.TerminalImpl;
import amadeus.branch.impl.WaiterImpl;
import amadeus.common.Organization;
import amadeus.common.impl.AmadeusPK;
import amadeus.common.impl.OrganizationProxy;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;
import org.hibernate.annotations.Type;

@Entity(name="SalesArticleDDMode")
@Table(name="SalesArticleDDModes")
@Cache(usage=CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class SalesArticleDDModeImpl implements SalesArticleDDMode {


	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Optimistic-lock counter: Hibernate raises it on each update and rejects an update made from
	 * a stale copy.
	 */
	@Version
	@Column(name="version")
	private int version;
	
	public SalesArticleDDModeImpl() {
		// Integer.MIN_VALUE marks an unsaved row; SalesArticleDDModeOnSaveInterceptor replaces it
		// with the organization's next id when the entity is saved.
		pk = new AmadeusPK();
		pk.setAmadeusId(Integer.MIN_VALUE);
	}
	
	@EmbeddedId
	private final AmadeusPK pk;
	
	/**
	 * Stored as a one-character Y/N column through the yes_no type.
	 */
	@Type(type="yes_no")
	@Column(name="is_active", length=1)
	private boolean active = true;
	
	/**
	 * Writable copy of the article id; the association below maps the same column read-only, so
	 * only this field reaches the database.
	 */
	@Column(name="salesarticle_id", nullable=false)
	private Integer articleId;
	
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = SalesArticleImpl.class)
	@JoinColumns({
		// Because the join also uses organization_id, the article is looked up within this row's
		// own organization.
		@JoinColumn(name = "salesarticle_id", referencedColumnName = "id", insertable=false, updatable=false),
		@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable=false, updatable=false)
	})
	private SalesArticle article;
	
	@Column(name="menucard_id", nullable=false)
	private Integer menuCardId;
	

	@ManyToOne(fetch = FetchType.LAZY, targetEntity = MenuCardImpl.class)
	@JoinColumns({
		@JoinColumn(name = "menucard_id", referencedColumnName = "id", insertable=false, updatable=false),
		@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable=false, updatable=false)
	})
	private MenuCard menuCard;
	
	@Column(name="site_id", nullable=false)
	private Integer siteId;
	

	@ManyToOne(fetch = FetchType.LAZY, targetEntity = SiteImpl.class)
	@JoinColumns({
		@JoinColumn(name = "site_id", referencedColumnName = "id", insertable=false, updatable=false),
		@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable=false, updatable=false)
	})
	private Site site;
	
	/**
	 * Saved as the constant's name; new rows start as NONE.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "ddmode", nullable = true)
	private DDMode ddMode = DDMode.NONE;
	
	
	/**
	 * Nullable, so a row may have no terminal; setDD(null) clears it.
	 */
	@Column(name="dd_id", nullable=true)
	private Integer ddId;
	

	@ManyToOne(fetch = FetchType.LAZY, targetEntity = TerminalImpl.class)
	@JoinColumns({
		@JoinColumn(name = "dd_id", referencedColumnName = "id", insertable=false, updatable=false),
		@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable=false, updatable=false)
	})
	private Terminal dd;
	
	@Column(name="waiter_id", nullable=true)
	private Integer tapsterId;
	

	@ManyToOne(fetch = FetchType.LAZY, targetEntity = WaiterImpl.class)
	@JoinColumns({
		@JoinColumn(name = "waiter_id", referencedColumnName = "id", insertable=false, updatable=false),
		@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable=false, updatable=false)
	})
	private Waiter tapster;
	
	

	@Override
	public int getId() {
		return pk.getId();
	}
	
	public void setId(int id) {
		// Changes only the id part of the composite key and leaves the organization as it is.
		pk.setAmadeusId(id);
	}
	
	@Override
	public Organization getOrganization() {
		// Resolves the organization from the key's organization id on every call instead of
		// holding a reference.
		return OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId());
	}
	
	public void setOrganization(Organization organization) {
		pk.setAmadeusOrganizationId(organization.getId());
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public void setActive(boolean isActive) {
		this.active = isActive;
	}

	@Override
	public SalesArticle getArticle() {
		return this.article;
	}
	
	public void setArticle(SalesArticle article) {
		// Keeps the id column and the association in step; a null article throws here because its
		// id is read. The menu card and site setters behave the same way.
		this.articleId = article.getId();
		this.article = article;
	}

	@Override
	public MenuCard getMenuCard() {
		return this.menuCard;
	}
	
	public void setMenuCard(MenuCard menuCard) {
		this.menuCardId = menuCard.getId();
		this.menuCard = menuCard;
	}

	@Override
	public Site getSite() {
		return this.site;
	}
	
	public void setSite(Site site) {
		this.siteId = site.getId();
		this.site = site;
	}
	
	@SuppressWarnings("unused")
	private void setDDMode(String ddMode) {
		System.out.println("test");
	}
	
	@Override
	public DDMode getDDMode() {
		return this.ddMode;
	}
	
	@Override
	public void setDDMode(DDMode ddMode) {
		this.ddMode = ddMode;
	}
	

	@Override
	public Terminal getDD() {
		return this.dd;
	}
	
	@Override
	public void setDD(Terminal dd) {
		// Unlike the article, menu card and site setters, this accepts null and clears both the id
		// and the reference.
		this.ddId = (dd!=null) ? dd.getId() : null;
		this.dd = dd;
	}

	@Override
	public Waiter getTapster() {
		return this.tapster;
	}
	
	@Override
	public void setTapster(Waiter tapster) {
		this.tapsterId = (tapster!=null) ? tapster.getId() : null;
		this.tapster = tapster;
	}

	
}

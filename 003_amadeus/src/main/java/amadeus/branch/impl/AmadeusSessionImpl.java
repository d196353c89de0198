/*
 * Stores one terminal session as a JPA entity and works out which settings apply to it. The
 * setters for terminal, waiter and site store the foreign-key id next to the relation object. They
 * then rebuild a flat parameter list from that object and its profile. Each list is held both as a
 * transient List and as a CSV column, so it survives a reload. Lookups such as getParameter, the
 * drink-dispenser getters and the table flags read the table profile first, then the waiter,
 * terminal and site lists, honouring each parameter's override marker. Several getters turn a
 * resolved number into an object through a DAO, fetched from ApplicationController by service
 * name, and printJobs hands print jobs to the push registry.
 */
package amadeus.branch.impl;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Subjects;
import amadeus.biz.push.PushRegistry;
import amadeus.biz.push.impl.SimplePushMessage;
import amadeus.branch.AmadeusSession;
import amadeus.branch.FloatingGuestCheckNumber;
import amadeus.branch.MenuCard;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.Site;
import amadeus.branch.Terminal;
import amadeus.branch.Waiter;
import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.impl.PriceLevelSequenceManagerImpl;
import amadeus.branch.booking.BookingManager;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.TableHeaderArchive;
import amadeus.branch.booking.impl.TableHeaderArchiveImpl;
import amadeus.branch.booking.impl.TableHeaderImpl;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.VirtualDocument;
import amadeus.branch.documents.jobs.OutputJob;
import amadeus.branch.documents.jobs.PrintJob;
import amadeus.branch.profiles.OperationsProfile;
import amadeus.branch.profiles.OperationsProfileOverride;
import amadeus.branch.profiles.Parameter;
import amadeus.branch.profiles.impl.OperationsProfileImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.common.Organization;
import amadeus.common.impl.OrganizationProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.persistence.Version;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;
import org.hibernate.annotations.Type;

/**
 * Hibernate caches rows of this entity in the second-level cache with read-write concurrency and
 * loads it without a proxy. The pair id plus organization_id is declared unique, and most
 * relations below join on that same pair of columns.
 */
@Entity(name = "AmadeusSession")
@Table(name = "AmadeusSessions",
       uniqueConstraints = { @UniqueConstraint(columnNames = { "id", "organization_id" }) })
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Proxy(lazy = false)
public class AmadeusSessionImpl implements AmadeusSession {

	// Stays 0 until the persistence provider assigns a generated value on insert.
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "id", nullable = false)
	private long id = 0;

	// Not nullable, so setOrganization must run before the entity is saved. It is also the second
	// column of every composite join below.
	@Column(name = "organization_id", nullable = false)
	private Integer organizationId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	// Resolved through OrganizationProxy from the stored id each time; there is no mapped relation
	// to an organization.
	public Organization getOrganization() {
		return OrganizationProxy.getOrganization(organizationId);
	}

	// Only the id is kept, and a null organization throws NullPointerException on getId().
	public void setOrganization(Organization organization) {
		this.organizationId = organization.getId();
	}

	// JPA manages this optimistic-lock counter, so a flush that carries a stale version fails
	// instead of overwriting a newer row.
	@Version
	@Column(name = "version")
	private int version;

	// This is the only writable copy of the terminal key, because the relation's join columns are
	// marked insertable=false and updatable=false. setTerminal keeps this id and the object in
	// step.
	@Column(name = "terminal_id", nullable = false)
	private int terminalId;

	// Read-only lazy relation over terminal_id plus organization_id. Assigning this field alone
	// would never reach the database.
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = TerminalImpl.class)
	@JoinColumns({
			@JoinColumn(name = "terminal_id", referencedColumnName = "id", insertable = false, updatable = false),
			@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private Terminal terminal;

	// if set, the session is used as this terminal...
	@Column(name = "terminalalias_id", nullable = true)
	private Integer terminalAliasId;

	// Optional read-only relation for the alias terminal, joined the same way as terminal and
	// written only through terminalAliasId.
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = TerminalImpl.class, optional = true)
	@JoinColumns({
			@JoinColumn(name = "terminalalias_id", referencedColumnName = "id", insertable = false, updatable = false),
			@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private Terminal terminalAlias;

	@Column(name = "waiter_id", nullable = true)
	private Integer waiterId;

	// Waiter and master waiter are both read-only lazy relations. Only waiterId and masterWaiterId
	// are written, and their setters update the id and the object together.
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = WaiterImpl.class, optional = true)
	@JoinColumns({
			@JoinColumn(name = "waiter_id", referencedColumnName = "id", insertable = false, updatable = false),
			@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private Waiter waiter;

	@Column(name = "masterwaiter_id", nullable = true)
	private Integer masterWaiterId;

	@ManyToOne(fetch = FetchType.LAZY, targetEntity = WaiterImpl.class, optional = true)
	@JoinColumns({
			@JoinColumn(name = "masterwaiter_id", referencedColumnName = "id", insertable = false, updatable = false),
			@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private Waiter masterWaiter;

	@Override
	public Terminal getTerminal() {
		return terminal;
	}

	@Override
	public Terminal getTerminalAlias() {
		return terminalAlias;
	}

	// Unlike setTerminal, this does not rebuild the terminal parameters. The terminal rebuild
	// follows the terminal's own getAlias(), not this field.
	public void setTerminalAlias(Terminal terminalAlias) {
		this.terminalAliasId = terminalAlias != null ? terminalAlias.getId() : null;
		this.terminalAlias = terminalAlias;
	}

	@Override
	public Waiter getWaiter() {
		return waiter;
	}

	// The waiter list is rebuilt right away. The rebuild prefers the master waiter, so set the
	// master waiter first or call refreshWaiterParameters(appctx) afterwards.
	@Override
	public void setWaiter(Waiter waiter) {
		this.waiterId = waiter != null ? waiter.getId() : null;
		this.waiter = waiter;
		refreshWaiterParameters();
	}

	@Override
	public Waiter getMasterWaiter() {
		return this.masterWaiter;
	}

	// The waiter parameter list is not rebuilt here, so a master waiter set after setWaiter has no
	// effect on lookups until the next refresh.
	@Override
	public void setMasterWaiter(Waiter masterWaiter) {
		this.masterWaiterId = masterWaiter != null ? masterWaiter.getId() : null;
		this.masterWaiter = masterWaiter;
	}

	// Writable key for table; the relation joins on this column alone, with no organization
	// column.
	@Column(name = "tableheader_id", nullable = true)
	private Long tableHeaderId;

	// A null terminal throws NullPointerException. The rebuild called here reads the terminal (or
	// its alias) and that terminal's profile, but never the override profile; only
	// refreshTerminalParameters(appctx) picks between the two.
	public void setTerminal(Terminal terminal) {
		this.terminalId = terminal.getId();
		this.terminal = terminal;
		refreshTerminalParameters();
	}

	// Read-only lazy relation that joins only on tableheader_id.
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = TableHeaderImpl.class, optional = true)
	@JoinColumn(name = "tableheader_id", referencedColumnName = "id", insertable = false, updatable = false)
	private TableHeader table;

	@Override
	public TableHeader getTable() {
		return this.table;
	}

	@Override
	public void setTable(TableHeader table) {
		// A session points at either a live table or an archived one, never both, so setting the
		// table clears the archive id and object.
		this.tableHeaderId = table != null ? table.getId() : null;
		this.table = table;
		this.tableHeaderArchiveId = null;
		this.tableArchive = null;
	}

	@Column(name = "tableheaderarchive_id", nullable = true)
	private Long tableHeaderArchiveId;

	// Joins on the archive's tableheaderarchive_id column rather than on an id column.
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = TableHeaderArchiveImpl.class, optional = true)
	@JoinColumn(name = "tableheaderarchive_id", referencedColumnName = "tableheaderarchive_id", insertable = false, updatable = false)
	private TableHeaderArchive tableArchive;

	@Override
	public TableHeaderArchive getTableArchive() {
		return this.tableArchive;
	}

	@Override
	public void setTableArchive(TableHeaderArchive tableArchive) {
		// This is the mirror image of setTable: setting an archive clears the live table id and
		// object.
		this.tableHeaderArchiveId = tableArchive != null ? tableArchive.getTableHeaderArchiveId() : null;
		this.tableArchive = tableArchive;
		this.tableHeaderId = null;
		this.table = null;
	}

	// Comma-separated table ids with no spaces and no surrounding commas, for example "12,5".
	@Column(name = "splittable_ids", nullable = true)
	private String splitTableIds;

	public String getSplitTableIds() {
		return splitTableIds;
	}

	public void setSplitTableIds(String ids) {
		splitTableIds = ids;
	}

	// A null id throws NullPointerException. The first id becomes the whole string, and later ids
	// are appended only if not already present.
	public void addSplitTableId(Long id) {
		if (splitTableIds == null) {
			splitTableIds = id.toString();
		} else {
			// Wrapping both sides in commas makes the match exact. With "12,5" and id 2, ",12,5,"
			// does not contain ",2,", so the result is "12,5,2".
			String searchstr = "," + id.toString() + ",";
			String ids = "," + splitTableIds + ",";
			if (!ids.contains(searchstr)) {
				splitTableIds = splitTableIds + "," + id.toString();
			}
		}
	}

	// Uses the same comma wrapping as addSplitTableId. For example, "12,5" with id 1 gives false,
	// because ",12,5," does not contain ",1,".
	public boolean containsSplitTableId(Long id) {
		if (splitTableIds == null) {
			return false;
		}
		String searchstr = "," + id.toString() + ",";
		String ids = "," + splitTableIds + ",";
		return ids.contains(searchstr);
	}

	// Hibernate's yes_no type stores this flag as the single character Y or N.
	@Column(name = "is_open", length = 1)
	@Type(type = "yes_no")
	private boolean terminalOpen;

	@Override
	public boolean isTerminalOpen() {
		return terminalOpen;
	}

	@Override
	public void setTerminalOpen(ApplicationContext appctx, boolean terminalOpen) {

		// Bookings are finalized only when closing while a live table is attached. Opening, or
		// closing with only an archive set, just changes the flag.
		if (terminalOpen == false && this.getTable() != null) {
			BookingManager bm = (BookingManager) ApplicationController.getInstance().getBusinessService(appctx,
					"BookingManager");
			ArrayList<TableHeader> tables = new ArrayList<TableHeader>();
			tables.add(this.getTable());
			// Finalization runs while the table is still attached to this session, before
			// setTable(null) clears both the table and the archive.
			bm.finalizeBookingsOnlyOwnWaiter(appctx, this, tables, true, true);
			this.setTable(null);
		}

		this.terminalOpen = terminalOpen;
	}

	@Column(name = "is_masterwaiter_override", length = 1)
	@Type(type = "yes_no")
	private boolean masterWaiterOverride;

	@Override
	public boolean isMasterWaiterOverride() {
		return masterWaiterOverride;
	}

	@Override
	public void setMasterWaiterOverride(boolean masterWaiterOverride) {
		this.masterWaiterOverride = masterWaiterOverride;
	}

	// The standard site key; overrideSiteId holds a second site that takes precedence in getSite.
	@Column(name = "site_id", nullable = true)
	private Integer siteId;

	@ManyToOne(fetch = FetchType.LAZY, targetEntity = SiteImpl.class)
	@JoinColumns({ @JoinColumn(name = "site_id", referencedColumnName = "id", insertable = false, updatable = false),
			@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private Site site;

	@Column(name = "site_override_id", nullable = true)
	private Integer overrideSiteId;

	@ManyToOne(fetch = FetchType.LAZY, targetEntity = SiteImpl.class)
	@JoinColumns({
			@JoinColumn(name = "site_override_id", referencedColumnName = "id", insertable = false, updatable = false),
			@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private Site overrideSite;

	// Returns the override site when one is set and the standard site otherwise. getOverrideSite
	// returns exactly the same thing.
	@Override
	public Site getSite() {
		return overrideSite != null ? overrideSite : site;
	}

	@Override
	public Site getStandardSite() {
		return site;
	}

	// The rebuild reads getSite(), which prefers the override site. While an override is set, the
	// site list therefore comes from the override site, not from the site passed here.
	@Override
	public void setSite(Site site) {
		this.siteId = site != null ? site.getId() : null;
		this.site = site;
		refreshSiteParameters();
	}

	// Falls back to the standard site, so it returns null only when neither site is set.
	@Override
	public Site getOverrideSite() {
		return overrideSite != null ? overrideSite : site;
	}

	// The site parameter list is not rebuilt here; call refreshSiteParameters(appctx) to make
	// lookups reflect the new site.
	@Override
	public void setOverrideSite(Site site) {
		this.overrideSiteId = site != null ? site.getId() : null;
		this.overrideSite = site;
	}

	@Column(name = "balance", nullable = true)
	private Long balance;

	@Column(name = "transaction_id", nullable = true)
	private Integer transactionId;

	@Override
	public Integer getTransactionId() {
		return transactionId;
	}

	@Override
	public void setTransactionId(Integer transactionid) {
		this.transactionId = transactionid;
	}

	// A transaction id of 0 counts as free, the same as null.
	@Override
	public boolean isBlocked() {
		return (transactionId != null && transactionId != 0);
	}

	// Reloads the waiter, its role and its profile from the persistence session before rebuilding,
	// so changes saved elsewhere are picked up. The master waiter is not reloaded, although the
	// rebuild prefers it.
	@Override
	public boolean refreshWaiterParameters(ApplicationContext appctx) {
		if (waiter != null) {
			appctx.getPersistencySession().refresh(waiter);
			if (waiter.getWaiterRole() != null) {
				appctx.getPersistencySession().refresh(waiter.getWaiterRole());
			}
			if (waiter.getProfile() != null) {
				appctx.getPersistencySession().refresh(waiter.getProfile());
			}
		}
		return refreshWaiterParameters();
	}

	// Order matters: the lookups stop at the first entry with a matching name. The waiter's own
	// parameters therefore win over its role's, and the role's win over the profile's. With no
	// waiter the list is empty, even if a master waiter is set.
	private boolean refreshWaiterParameters() {

		List<Parameter> list = new ArrayList<>();
		if (getWaiter() != null) {

			if (getMasterWaiter() != null) {
				// the masterwaiter overrides everything
				for (Parameter p : getMasterWaiter().getAllParameters()) {
					list.add(p);
				}
				if (getMasterWaiter().getWaiterRole() != null) {
					for (Parameter p : getMasterWaiter().getWaiterRole().getAllParameters()) {
						list.add(p);
					}
				}
				if (getMasterWaiter().getProfile() != null) {
					for (Parameter p : getMasterWaiter().getProfile().getParameters()) {
						list.add(p);
					}
				}
			} else {
				for (Parameter p : getWaiter().getAllParameters()) {
					list.add(p);
				}
				if (getWaiter().getWaiterRole() != null) {
					for (Parameter p : getWaiter().getWaiterRole().getAllParameters()) {
						list.add(p);
					}
				}
				if (getWaiter().getProfile() != null) {
					for (Parameter p : getWaiter().getProfile().getParameters()) {
						list.add(p);
					}
				}
			}
		}
		// Stores the list and its CSV form together, so the waiter_parameters column matches what
		// lookups read.
		this.setWaiterParameterList(list);
		return true;
	}

	// Reloads the standard site and its profile. The rebuild that follows reads getSite(), which
	// may be the override site instead.
	@Override
	public boolean refreshSiteParameters(ApplicationContext appctx) {
		if (site != null) {
			appctx.getPersistencySession().refresh(site);
			if (site.getProfile() != null) {
				appctx.getPersistencySession().refresh(site.getProfile());
			}
		}

		return refreshSiteParameters();
	}

	// Builds the site's own parameters first and then its profile's, so the site's own entries win
	// in lookups. No site gives an empty list.
	private boolean refreshSiteParameters() {
		List<Parameter> list = new ArrayList<>();
		if (getSite() != null) {

			if (getSite().getAllParameters() != null) {
				for (Parameter p : getSite().getAllParameters()) {
					list.add(p);
				}
			}
			if (getSite().getProfile() != null) {
				for (Parameter p : getSite().getProfile().getParameters()) {
					list.add(p);
				}
			}

		}
		this.setSiteParameterList(list);
		return true;
	}

	@Override
	public boolean refreshTerminalParameters(ApplicationContext appctx) {

		// When an override profile is set, the terminal list is built from the terminal plus that
		// profile. Otherwise it is built from the terminal (or its alias) plus the terminal's
		// profile.
		if (this.overrideProfile == null) {
			if (this.terminal != null && this.terminal.getProfile() != null) {
			}
			return refreshTerminalParameters();
		} else {
			return refreshOverrideParameters();
		}
	}

	private boolean refreshTerminalParameters() {
		List<Parameter> list = new ArrayList<>();
		if (getTerminal() != null) {
			Terminal t = getTerminal();
			// An alias whose id is 0 is treated as no alias, so parameters stay on the session's
			// terminal.
			if (t.getAlias() != null && t.getAlias().getId() != 0) {
				t = t.getAlias();
			}

			Parameter[] parameters = t.getAllParameters();
			if (parameters != null) {
				for (Parameter p : parameters) {
					list.add(p);
				}
			}
			if (t.getProfile() != null) {
				for (Parameter p : t.getProfile().getParameters()) {
					list.add(p);
				}
			}
		}
		this.setTerminalParameterList(list);
		return true;
	}

	// Always uses the session terminal itself, never its alias, and leaves out the terminal's
	// profile. Because lookups stop at the first matching name, a name found in both keeps the
	// terminal's own value.
	private boolean refreshOverrideParameters() {
		List<Parameter> list = new ArrayList<>();

		// Start with terminal Parameters. Override Profile upon that
		if (getTerminal() != null && getTerminal().getAllParameters() != null) {
			for (Parameter p : getTerminal().getAllParameters()) {
				list.add(p);
			}
		}

		if (getOverrideProfile() != null) {
			for (Parameter p : getOverrideProfile().getParameters()) {
				list.add(p);
			}
		}
		this.setTerminalParameterList(list);
		return true;
	}

	/***************** WAITER PARAMETER LIST ***********************/

	@Transient
	private List<Parameter> waiterParameterList = null;

	// CSV form of waiterParameterList. The accessors below keep the two in step, and after a load
	// the list is built lazily from this string.
	@Column(name = "waiter_parameters", nullable = true)
	private String waiterParameters;

	// If a list is present, it is written back to CSV first so the returned string reflects it.
	// Otherwise the list is parsed from the stored CSV.
	protected String getWaiterParameters() {
		if (waiterParameterList != null) {
			waiterParameters = OperationsProfileImpl.toCsv(waiterParameterList);
		} else {
			waiterParameterList = OperationsProfileImpl.fromCsv(waiterParameters);
		}
		return waiterParameters;
	}

	protected void setWaiterParameters(String csv) {
		waiterParameters = csv;
		waiterParameterList = OperationsProfileImpl.fromCsv(csv);

	}

	// Keeps the given list object as it is and serializes it at once.
	protected void setWaiterParameterList(List<Parameter> list) {
		waiterParameterList = list;
		waiterParameters = OperationsProfileImpl.toCsv(waiterParameterList);
	}

	// Parses the CSV lazily on first use after a load. Each call returns a new array holding the
	// list's elements.
	@Override
	public Parameter[] getAllWaiterParameters() {
		if (waiterParameterList == null) {
			waiterParameterList = OperationsProfileImpl.fromCsv(waiterParameters);
		}
		return waiterParameterList.toArray(new Parameter[waiterParameterList.size()]);
	}
	/******************** SITE PARAMETER LIST ***********************/
	@Transient
	private List<Parameter> siteParameterList = null;

	// CSV form of siteParameterList, kept in step by the accessors below in the same way as the
	// waiter pair.
	@Column(name = "site_parameters", nullable = true)
	private String siteParameters;

	protected String getSiteParameters() {
		if (siteParameterList != null) {
			siteParameters = OperationsProfileImpl.toCsv(siteParameterList);
		} else {
			siteParameterList = OperationsProfileImpl.fromCsv(siteParameters);
		}
		return siteParameters;
	}

	protected void setSiteParameters(String csv) {
		siteParameters = csv;
		siteParameterList = OperationsProfileImpl.fromCsv(csv);

	}

	// Keeps the given list and serializes it at once, just like setWaiterParameterList.
	protected void setSiteParameterList(List<Parameter> list) {
		siteParameterList = list;
		siteParameters = OperationsProfileImpl.toCsv(siteParameterList);
	}

	// Parses the CSV lazily if needed and returns a new array of the list's elements.
	@Override
	public Parameter[] getAllSiteParameters() {
		if (siteParameterList == null) {
			siteParameterList = OperationsProfileImpl.fromCsv(siteParameters);
		}
		return siteParameterList.toArray(new Parameter[siteParameterList.size()]);
	}

	/******************** TERMINAL PARAMETER LIST ***********************/
	@Transient
	private List<Parameter> terminalParameterList = null;

	// CSV form of terminalParameterList, kept in step by the accessors below in the same way as
	// the waiter pair.
	@Column(name = "terminal_parameters", nullable = true)
	private String terminalParameters;

	protected String getTerminalParameters() {
		if (terminalParameterList != null) {
			terminalParameters = OperationsProfileImpl.toCsv(terminalParameterList);
		} else {
			terminalParameterList = OperationsProfileImpl.fromCsv(terminalParameters);
		}
		return terminalParameters;
	}

	protected void setTerminalParameters(String csv) {
		terminalParameters = csv;
		terminalParameterList = OperationsProfileImpl.fromCsv(csv);

	}

	// Used by both terminal rebuilds, so this column holds either the terminal-plus-profile list
	// or the terminal-plus-override list.
	protected void setTerminalParameterList(List<Parameter> list) {
		terminalParameterList = list;
		terminalParameters = OperationsProfileImpl.toCsv(terminalParameterList);
	}

	// Parses the CSV lazily if needed and returns a new array of the list's elements.
	@Override
	public Parameter[] getAllTerminalParameters() {
		if (terminalParameterList == null) {
			terminalParameterList = OperationsProfileImpl.fromCsv(terminalParameters);
		}
		return terminalParameterList.toArray(new Parameter[terminalParameterList.size()]);
	}

	// Parameter names
	private final static String PAR_SITE = ParameterDefinition.CommonStuff.SITE.name();
	// Each key is the name() of an enum constant, compared against Parameter.getName() by the
	// lookups below.
	private final static String PAR_MENUCARD = ParameterDefinition.CommonStuff.MENUCARD.name();
	private final static String PAR_PRICELEVEL = ParameterDefinition.CommonStuff.PRICELEVEL.name();
	private final static String PAR_FGC = ParameterDefinition.CommonStuff.FLOATINGGUESTCHECK.name();
	private final static String PAR_USE_MENUCARD_ONLY = ParameterDefinition.CommonStuff.USE_MENUCARD_ONLY.name();
	private final static String PAR_PLULIST = ParameterDefinition.CommonStuff.PLU_LISTS.name();
	private final static String PAR_DD_ISACTIVE = ParameterDefinition.OperationsProfileDDSettings.IS_DRINKDISPENSER_ACTIVE
			.name();
	private final static String PAR_DD_STRICTMODE = ParameterDefinition.OperationsProfileDDSettings.USE_DD_STRICT_MODE
			.name();
	private final static String PAR_DD = ParameterDefinition.OperationsProfileDDSettings.ACTIVE_DD.name();
	private final static String PAR_DD_WAITER = ParameterDefinition.WaiterDDSettings.WAITER_DRINKDISPENSER.name();

	private final static String PAR_DD_TAPSTER = ParameterDefinition.OperationsProfileDDSettings.TAPSTER.name();

	private final static String PAR_DD_DEFAULT_WAITER = ParameterDefinition.OperationsProfileDDSettings.DD_DEFAULT_WAITER
			.name();

	private final static String PAR_DD_WAITER_TAPSTER = ParameterDefinition.WaiterDDSettings.WAITER_TAPSTER.name();

	// Document VirtualDocument

	private final static String PAR_VDMAP_PROFILE = ParameterDefinition.OperationsProfileDocumentSettings.VIRTUAL_DOCUMENT_MAP
			.name();
	// Holds the terminal-side document map, which getVirtualDocuments and getDocument read
	// alongside the profile map.
	private final static String PAR_VDMAP_TERMINAL = ParameterDefinition.TerminalDocumentSettings.VIRTUAL_DOCUMENT_TERMINALMAP
			.name();
	private final static String PAR_VDMAP_BILL = ParameterDefinition.OperationsProfileDocumentSettings.BILL_MAP.name();

	private final static String PAR_TABLE_INPUT_ALLOWED = ParameterDefinition.OperationsProfileTable.TABLE_INPUT_ALLOWED
			.name();
	private final static String PAR_TABLE_INPUT_REQUIRED = ParameterDefinition.OperationsProfileTable.TABLE_INPUT_REQUIRED
			.name();
	private final static String PAR_PROTECTED_STATION = ParameterDefinition.OperationsProfileTable.PROTECTED_STATION
			.name();
	private final static String PAR_USE_WAITERS_OWN_TABLE = ParameterDefinition.OperationsProfileTable.USE_WAITERS_OWN_TABLE
			.name();
	private final static String PAR_OVERLAPPING_CHARGING = ParameterDefinition.OperationsProfileTable.OVERLAPPING_CHARGING
			.name();
	private final static String PAR_TABLE_OVERRIDE = ParameterDefinition.OperationsProfileTable.TABLE_OVERRIDE.name();
	private final static String PAR_GUESTNUMBERS_TABLE = ParameterDefinition.OperationsProfileTable.GUESTNUMBERS_TABLE
			.name();
	private final static String PAR_PAGERNUMBER_TABLE = ParameterDefinition.OperationsProfileTable.PAGERNUMBER_TABLE
			.name();
	private final static String PAR_PAGERNUMBER_UNIQUE = ParameterDefinition.OperationsProfileTable.PAGERNUMBER_UNIQUE
			.name();

	// -------------
	private int getIdFromTerminalWaiterProfile(String name) {
		// Searches the waiter list, then the terminal list; the site list and table profile are
		// never consulted. Returns 0 when the name is absent or its override marker points
		// elsewhere.
		int id = 0;
		Parameter[] pars;
		boolean found = false;

		// first, look in the waiter parameter
		pars = this.getAllWaiterParameters();
		if (pars != null) {
			for (Parameter par : pars) {
				// A waiter entry with a matching name ends the search even when its marker is
				// neither NONE nor WAITER. In that case the id stays 0 and the terminal list is
				// skipped.
				if (par.getName().equals(name)) {
					if (par.getOverride() == OperationsProfileOverride.NONE
							|| par.getOverride() == OperationsProfileOverride.WAITER) {
						// A non-numeric value throws NumberFormatException, which is not caught
						// here.
						id = Integer.parseInt(par.getValue());
					}
					found = true;
					break;
				}
			}
		}

		// if not found, look in the TerminalParameter
		if (!found) {
			pars = this.getAllTerminalParameters();
			if (pars != null) {
				for (Parameter par : pars) {
					if (par.getName().equals(name)) {
						if (par.getOverride() == OperationsProfileOverride.NONE
								|| par.getOverride() == OperationsProfileOverride.TERMINAL) {
							id = Integer.parseInt(par.getValue());
						}
						break;
					}
				}
			} // end of if pars is not null
		} // end of not found
		return id;
	}

	/**
	 *
	 *
	 * @see amadeus.branch.AmadeusSession#getSite(amadeus.common.
	 *      ApplicationContext)
	 */
	@Override
	public Site getSite(ApplicationContext appctx) {
		// A missing parameter yields 0, and that 0 is passed unchanged to the site DAO's
		// readByNumber.
		int siteid = this.getIdFromTerminalWaiterProfile(PAR_SITE);

		Site result = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,
				"SiteDao")).readByNumber(appctx, siteid);
		return result;
	}

	/**
	 * returns the value for the findable parameter
	 */
	private String getValueFromTerminalSiteWaiterProfile(String name) {
		// The result starts as "", which is returned when no source supplies a value. The two
		// flags decide whether the terminal and site lists may still be searched after the waiter
		// list.
		String result = "";
		Boolean fromsite = true;
		Boolean fromterminal = true;
		// parameter of table is most important
		Parameter[] pars;
		// The table profile wins outright. Its first entry with a matching name is returned
		// without any override check, even if that value is "" or "0".
		if (tableProfile != null && (pars = tableProfile.getParameters()) != null) {
			for (final Parameter par : pars) {
				if (par.getName().equals(name)) {
					return par.getValue();
				}
			}
		}

		// A waiter entry marked NONE or WAITER supplies the value. A SITE marker skips the
		// terminal and goes straight to the site, and a TERMINAL marker leaves both later sources
		// enabled.
		pars = this.getAllWaiterParameters();
		if (pars != null) {
			for (final Parameter par : pars) {
				if (par.getName().equals(name)) {
					if (par.getOverride() == OperationsProfileOverride.NONE
							|| par.getOverride() == OperationsProfileOverride.WAITER) {
						result = par.getValue();
						break;
					} else if (par.getOverride() == OperationsProfileOverride.SITE) {
						fromsite = true;
						fromterminal = false;
						break;
					} else if (par.getOverride() == OperationsProfileOverride.TERMINAL) {
						fromsite = false;
						fromterminal = true;
					}
					break;
				}
			}
		}

		// if not found, look in the TerminalParameter
		if ((result.isEmpty() || result.equals("0")) && fromterminal) {
			pars = this.getAllTerminalParameters();
			if (pars != null) {
				for (final Parameter par : pars) {
					if (par.getName().equals(name)) {
						if (par.getOverride() == OperationsProfileOverride.NONE
								|| par.getOverride() == OperationsProfileOverride.TERMINAL) {
							result = par.getValue();
							break;
						} else if (par.getOverride() == OperationsProfileOverride.SITE) {
							fromsite = true;
							fromterminal = false;
							break;
						} else if (par.getOverride() == OperationsProfileOverride.WAITER) {
							fromsite = false;
							fromterminal = true;
						}
						break;
					}
				}
			} // end of if pars is not null
		}

		// This is the last source. A site entry marked WAITER or TERMINAL supplies nothing, so the
		// result stays "" (or "0" if an earlier source gave that).
		if ((result.isEmpty() || result.equals("0")) && fromsite) {
			pars = this.getAllSiteParameters();
			if (pars != null) {
				for (final Parameter par : pars) {
					if (par.getName().equals(name)) {
						if (par.getOverride() == OperationsProfileOverride.NONE
								|| par.getOverride() == OperationsProfileOverride.SITE) {
							result = par.getValue();
							break;
						} else if (par.getOverride() == OperationsProfileOverride.WAITER) {
							fromsite = false;
							fromterminal = true;
						}
						break;
					}
				}
			} // end of if pars is not null
		}

		return result;
	}

	// Parameters direct Mapping
	@Override
	public String getParameter(String name) {
		return getValueFromTerminalSiteWaiterProfile(name);
	}

	@Override
	public boolean isInParameter(String paramName, int objNumber) {
		// The value is a comma list where "*" allows any number. For example, "3,7" permits 7 but
		// not 4. Entries are compared as exact strings, so " 7" with a space does not match.
		String param = getValueFromTerminalSiteWaiterProfile(paramName);
		boolean permitted = false;
		// A blank or empty value means nothing is permitted.
		if (param != null && StringUtils.trimToNull(param) != null) {
			String[] list = param.split(",");
			for (String w : list) {
				try {
					if ("*".equals(w) || w.equals(String.valueOf(objNumber))) {
						permitted = true;
					}
				} catch (NumberFormatException ex) { // not a valid number? that
														// doesn't matter here.
					// Leave that for the application
				}
			}
		}
		return permitted;
	}

	@Override
	public MenuCard getMenucard(ApplicationContext appctx) {
		// An empty or non-numeric value is swallowed and leaves 0, which is then passed to the
		// menu-card DAO.
		int menucardid = 0;
		try {
			menucardid = Integer.parseInt(getValueFromTerminalSiteWaiterProfile(PAR_MENUCARD));
		} catch (Exception e) {
		}
		MenuCard result = (MenuCard) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,
				"MenuCardDao")).readByNumber(appctx, menucardid);
		return result;
	}

	@Override
	public Boolean getDDIsActive() {
		// Only "Y", in either case, counts as true. Any other value, including "", gives false.
		Boolean result = false;
		try {
			result = "Y".equalsIgnoreCase(getValueFromTerminalSiteWaiterProfile(PAR_DD_ISACTIVE));
		} catch (Exception e) {
		}
		return result;
	}

	@Override
	public Boolean getDDUseStrictMode() {
		Boolean result = false;
		try {
			result = "Y".equalsIgnoreCase(getValueFromTerminalSiteWaiterProfile(PAR_DD_STRICTMODE));
		} catch (Exception e) {
		}
		return result;
	}

	// Reads a terminal by the number in the active drink-dispenser parameter. An unparsable value
	// reads number 0.
	@Override
	public Terminal getDD(ApplicationContext appctx) {
		int ddnumber = 0;
		try {
			ddnumber = Integer.parseInt(getValueFromTerminalSiteWaiterProfile(PAR_DD));
		} catch (Exception e) {
		}
		Terminal result = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,
				"TerminalDao")).readByNumber(appctx, ddnumber);
		return result;
	}

	// Uses the waiter drink-dispenser parameter but still resolves it through the terminal DAO, so
	// the result is a Terminal.
	@Override
	public Terminal getDDWaiter(ApplicationContext appctx) {
		int ddnumber = 0;
		try {
			ddnumber = Integer.parseInt(getValueFromTerminalSiteWaiterProfile(PAR_DD_WAITER));
		} catch (Exception e) {
		}
		Terminal result = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,
				"TerminalDao")).readByNumber(appctx, ddnumber);
		return result;
	}

	// The three waiter getters below differ only in the parameter they read. Each parses a number,
	// falls back to 0, and reads through the waiter DAO.
	@Override
	public Waiter getDDTapster(ApplicationContext appctx) {
		int tapsternumber = 0;
		try {
			tapsternumber = Integer.parseInt(getValueFromTerminalSiteWaiterProfile(PAR_DD_TAPSTER));
		} catch (Exception e) {
		}
		Waiter result = (Waiter) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,
				"WaiterDao")).readByNumber(appctx, tapsternumber);
		return result;
	}

	@Override
	public Waiter getDDefaultWAiter(ApplicationContext appctx) {
		int waiternr = 0;
		try {
			waiternr = Integer.parseInt(getValueFromTerminalSiteWaiterProfile(PAR_DD_DEFAULT_WAITER));
		} catch (Exception e) {
		}
		Waiter result = (Waiter) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,
				"WaiterDao")).readByNumber(appctx, waiternr);
		return result;
	}

	@Override
	public Waiter getDDTapsterWaiter(ApplicationContext appctx) {
		int tapsternumber = 0;
		try {
			tapsternumber = Integer.parseInt(getValueFromTerminalSiteWaiterProfile(PAR_DD_WAITER_TAPSTER));
		} catch (Exception e) {
		}
		Waiter result = (Waiter) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,
				"WaiterDao")).readByNumber(appctx, tapsternumber);
		return result;
	}

	// Uses the waiter-then-terminal lookup only and reads through read() rather than
	// readByNumber(). A non-numeric value is not caught here.
	@Override
	public FloatingGuestCheckNumber getFGC(ApplicationContext appctx) {
		int fgcid = this.getIdFromTerminalWaiterProfile(PAR_FGC);
		FloatingGuestCheckNumber result = (FloatingGuestCheckNumber) ((DataAccessObject) ApplicationController
				.getInstance().getBusinessService(appctx, "FloatingGuestCheckNumberDao")).read(appctx, fgcid);
		return result;
	}

	@Override
	public int getPriceLevel(ApplicationContext appctx) {
		// getOverrideSite falls back to the standard site, so the standard site's price level is
		// also honoured here.
		if (this.getOverrideSite() != null) {
			if (this.getOverrideSite().getPriceLevel() != null) {
				PriceLevelObject[] pls = PriceLevelSequenceManagerImpl.getInstance().getPriceLevelSequence(appctx);
				for (int i = 0; i < pls.length; i++) {
					if (pls[i] != null) {
						// Sites are matched by price-level number, and the 1-based position in the
						// sequence is returned. For example, with a sequence numbered 10, 4, 7 and
						// a site level numbered 4, the result is 2.
						if (pls[i].getNumber() == this.getOverrideSite().getPriceLevel().getNumber()) {
							return (i + 1); // return the index as price level
						}
					}
				}
			}
		}
		int result = 1;

		String value;
		value = getValueFromTerminalSiteWaiterProfile(PAR_PRICELEVEL);

		try {
			int id = Integer.parseInt(value);
			// Parameter values outside 1..20, or ones that don't parse, leave the default of 1.
			// For example, "25" and "abc" both give 1.
			if (id >= 1 && id <= 20) {
				result = id;
			}
		} catch (Exception e) {
		}
		return result;
	}

	@Override
	public int getVatLevel() {
		// Both branches end up reading the override site if set, otherwise the standard site,
		// because getOverrideSite already falls back.
		if (this.getOverrideSite() != null) {
			return this.getOverrideSite().getVatLevel();
		}

		return this.getSite().getVatLevel();
	}

	@Override
	public boolean useMenucardOnly() {
		String result;
		result = getValueFromTerminalSiteWaiterProfile(PAR_USE_MENUCARD_ONLY);
		return "Y".equalsIgnoreCase(result);
	}

	@Override
	public String getPluList() {
		String result;
		// Returns the raw resolved string with no parsing.
		result = getValueFromTerminalSiteWaiterProfile(PAR_PLULIST);
		return result;
	}

	@Override
	public List<VirtualDocument> getVirtualDocuments(ApplicationContext appctx) {
		List<VirtualDocument> result = new ArrayList<>();
		DataAccessObject vddao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,
				"VirtualDocumentDao");
		String value;
		// look in the OperationsProfile
		value = getValueFromTerminalSiteWaiterProfile(PAR_VDMAP_PROFILE);
		// The map is a flat comma list of pairs: a virtual-document number followed by its target.
		// For example, "5,12,6,v3" maps 5 to 12 and 6 to v3.
		if (StringUtils.trimToNull(value) != null) {
			String[] values = value.split(",");
			// Stepping by two reads only the keys, so the example above reads virtual documents 5
			// and 6. A non-numeric key throws NumberFormatException.
			for (int i = 0; i < values.length; i++, i++) {
				// the value.
				int vdnumber = Integer.parseInt(values[i]);
				VirtualDocument doc = (VirtualDocument) vddao.readByNumber(appctx, vdnumber);
				if (doc != null) {
					result.add(doc);
				}
			}
		}
		// Terminal-map entries are appended after the profile-map entries, and a document listed
		// in both appears twice.
		value = getValueFromTerminalSiteWaiterProfile(PAR_VDMAP_TERMINAL);
		// look in the TerminalProfile
		if (StringUtils.trimToNull(value) != null) {
			String[] values = value.split(",");
			for (int i = 0; i < values.length; i++, i++) {
				int vdnumber = Integer.parseInt(values[i]);
				VirtualDocument doc = (VirtualDocument) vddao.readByNumber(appctx, vdnumber);
				if (doc != null) {
					result.add(doc);
				}
			}
		}
		return result;
	}

	@Override
	public List<VirtualDocument> getVirtualBillDocuments(ApplicationContext appctx) {
		List<VirtualDocument> result = new ArrayList<>();
		DataAccessObject vddao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,
				"VirtualDocumentDao");
		String value;
		// look in the OperationsProfile
		value = getValueFromTerminalSiteWaiterProfile(PAR_VDMAP_BILL);
		if (StringUtils.trimToNull(value) != null) {
			String[] values = value.split(",");
			for (int i = 0; i < values.length; i++, i++) {
				// the value.
				int vdnumber = Integer.parseInt(values[i]);
				VirtualDocument doc = (VirtualDocument) vddao.readByNumber(appctx, vdnumber);
				if (doc != null) {
					result.add(doc);
				}
			}
		}
		return result;
	}

	// Returns the entry after the first key equal to the number, or null if no key matches. With
	// "5,12,6,v3" and number 6 the result is "v3".
	private String resolveVDocMapping(String paramName, int vdocnumber) {
		String mappings = getParameter(paramName);
		if (StringUtils.trimToNull(mappings) != null) {
			String[] m = mappings.split(",");
			for (int i = 0; i < m.length; i++, i++) {
				if (String.valueOf(vdocnumber).equals(m[i])) {
					return m[i + 1];
				}
			}
		}
		return null;
	}

	@Override
	public Document getDocument(ApplicationContext appctx, int vdocnumber) {
		DataAccessObject docdao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,
				"DocumentDao");
		DataAccessObject vdocdao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,
				"VirtualDocumentDao");
		VirtualDocument vdoc = (VirtualDocument) vdocdao.readByNumber(appctx, vdocnumber);
		if (vdoc != null) {
			// The virtual document's mapping location decides which map is tried first. A target
			// starting with "v" is a redirect to another virtual-document number in the other map.
			if (vdoc.getMappingLocation() == VirtualDocument.MappingLocation.PROFILE) {
				// normal, mapping is then in the OperationsProfile
				String mapped = resolveVDocMapping(PAR_VDMAP_PROFILE, vdocnumber);

				// Only one redirect is followed. For example, profile map "5,v3" and terminal map
				// "3,42" resolve document 5 to document 42, but a second "v" target gives null.
				if (mapped != null && mapped.startsWith("v")) {
					// we get a vdoc again ... reparsing...
					mapped = resolveVDocMapping(PAR_VDMAP_TERMINAL, Integer.valueOf(mapped.substring(1)));
				}
				if (mapped != null && !mapped.startsWith("v")) {
					return (Document) docdao.readByNumber(appctx, Integer.valueOf(mapped));
				}

			} else if (vdoc.getMappingLocation() == VirtualDocument.MappingLocation.TERMINAL) {
				// needed much for terminal based printthings
				// check the Terminal-Profile.
				String mapped = resolveVDocMapping(PAR_VDMAP_TERMINAL, vdocnumber);

				// This mirrors the profile branch: a "v" target found in the terminal map is
				// resolved once in the profile map.
				if (mapped != null && mapped.startsWith("v")) { // vdoc
					// we get a vdoc again ... reparsing a new vdoc...
					mapped = resolveVDocMapping(PAR_VDMAP_PROFILE, Integer.valueOf(mapped.substring(1)));
				}
				if (mapped != null && !mapped.startsWith("v")) { // found a valid document
					return (Document) docdao.readByNumber(appctx, Integer.valueOf(mapped));
				}

			}
		}

		// Also reached when the virtual document is unknown, its location is neither PROFILE nor
		// TERMINAL, or no mapping resolves.
		return null;
	}

	@Override
	public boolean isTableInputAllowed() {
		String value;
		// Like every flag getter below, this runs the full table, waiter, terminal and site lookup
		// and treats only "Y", in either case, as true.
		value = getValueFromTerminalSiteWaiterProfile(PAR_TABLE_INPUT_ALLOWED);
		return "Y".equalsIgnoreCase(value);
	}

	@Override
	public boolean isTableInputRequired() {
		String value;
		value = getValueFromTerminalSiteWaiterProfile(PAR_TABLE_INPUT_REQUIRED);
		return "Y".equalsIgnoreCase(value);
	}

	@Override
	public boolean isProtectedStation() {
		String value;
		// A missing parameter reads as "", so the station is not protected unless some source says
		// "Y".
		value = getValueFromTerminalSiteWaiterProfile(PAR_PROTECTED_STATION);
		return "Y".equalsIgnoreCase(value);
	}

	@Override
	public boolean useWaitersOwnTable() {
		String value;
		value = getValueFromTerminalSiteWaiterProfile(PAR_USE_WAITERS_OWN_TABLE);
		return "Y".equalsIgnoreCase(value);
	}

	@Override
	public boolean isGuestNumber4Tablemandatory() {
		String value;
		value = getValueFromTerminalSiteWaiterProfile(PAR_GUESTNUMBERS_TABLE);
		return "Y".equalsIgnoreCase(value);
	}

	@Override
	public boolean isPagerNumber4Tablemandatory() {
		String value;
		value = getValueFromTerminalSiteWaiterProfile(PAR_PAGERNUMBER_TABLE);
		return "Y".equalsIgnoreCase(value);
	}

	@Override
	public boolean isPagerNumberUnique() {
		String value;
		value = getValueFromTerminalSiteWaiterProfile(PAR_PAGERNUMBER_UNIQUE);
		return "Y".equalsIgnoreCase(value);
	}

	@Override
	public boolean isOverlappingCharging() {
		String value;
		// Follows the same "Y" rule, so "N", "" or any other text disables overlapping charging.
		value = getValueFromTerminalSiteWaiterProfile(PAR_OVERLAPPING_CHARGING);
		return "Y".equalsIgnoreCase(value);
	}

	@Override
	public boolean isTableOverride() {
		String value;
		value = getValueFromTerminalSiteWaiterProfile(PAR_TABLE_OVERRIDE);
		return "Y".equalsIgnoreCase(value);
	}

	@Override
	public void printJobs(ApplicationContext appctx, OutputJob[] jobs) {

		// Put data on PushBroker
		PushRegistry pr = (PushRegistry) ApplicationController.getInstance().getBusinessService(appctx, "PushRegistry");

		// Only PrintJob instances are sent, and every other OutputJob in the array is ignored.
		// Each print job becomes one push message.
		for (OutputJob job : jobs) {
			if (job instanceof PrintJob) {
				Map<String, Object> params = new HashMap<>();

				params.put("text", job.getData());
				// All values are turned into strings by concatenation with "", so a null business
				// date arrives as the text "null".
				params.put("slipobjectId", "" + ((PrintJob) job).getSlipStateObject().getId());
				params.put("zcount", "" + ((PrintJob) job).getSlipStateObject().getZcount());
				params.put("businessdate", "" + ((PrintJob) job).getSlipStateObject().getBusinessDateString());

				// The message is tagged with PRINT and BON, addressed by the printer number as a
				// string, and carries the printer's global ACF and the job's additional time.
				SimplePushMessage pm = new SimplePushMessage(null, appctx.getOrganizationId(), Actions.PRINT,
						Subjects.BON, "" + ((PrintJob) job).getPrinter().getNumber(), params,
						((PrintJob) job).getPrinter().getAcf().getGlobalAcf(), job.getAdditionalTime());

				pr.sendPushMessage(appctx, pm);
			}
		}
	}

	// Read-only relation over override_profile plus organization_id. It is consulted only when
	// refreshTerminalParameters(appctx) rebuilds the terminal list.
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = OperationsProfileImpl.class, optional = true)
	@JoinColumns({
			@JoinColumn(name = "override_profile", referencedColumnName = "id", insertable = false, updatable = false),
			@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private OperationsProfile overrideProfile;

	@Column(name = "override_profile", nullable = true)
	private Integer overrideProfileId;

	@Override
	public OperationsProfile getOverrideProfile() {
		return overrideProfile;
	}

	// The terminal list is not rebuilt here, so lookups ignore a new override profile until
	// refreshTerminalParameters(appctx) runs.
	@Override
	public void setOverrideProfile(OperationsProfile profile) {
		this.overrideProfileId = profile != null ? profile.getId() : null;
		this.overrideProfile = profile;
	}

	// Read live on every value lookup rather than flattened to CSV, so a new table profile takes
	// effect without any refresh.
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = OperationsProfileImpl.class, optional = true)
	@JoinColumns({
			@JoinColumn(name = "table_profile", referencedColumnName = "id", insertable = false, updatable = false),
			@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private OperationsProfile tableProfile;

	@Column(name = "table_profile", nullable = true)
	private Integer tableProfileId;

	@Override
	public OperationsProfile getTableProfile() {
		return tableProfile;
	}

	// Setting null removes the table profile from lookups, which then start at the waiter list.
	@Override
	public void setTableProfile(OperationsProfile profile) {
		this.tableProfileId = profile != null ? profile.getId() : null;
		this.tableProfile = profile;
	}
}

/*
 * Declares the request part of the replication envelope, with one Datarequest accessor pair for
 * each kind of master data. It also has a loosely typed organization entry, a business-overview
 * request, and lists of revenue and time-reporting requests. Each Datarequest property has its own
 * getter and setter, so a caller can fill any subset of them independently.
 */
package amadeus.biz.replication.rest.code;

public interface Request {
	/**
	 * Organization is typed as Object rather than a specific type. Callers must type-check and
	 * cast what they read, and the setter accepts any object.
	 */
	public Object getOrganization();

	public void setOrganization(Object value);

	public Datarequest getPlulists();

	public void setPlulists(Datarequest value);

	public Datarequest getPlunumbers();

	public void setPlunumbers(Datarequest value);

	public Datarequest getMecgroups();

	public void setMecgroups(Datarequest value);

	public Datarequest getMeccodes();

	public void setMeccodes(Datarequest value);

	public Datarequest getGrosscategories();

	public void setGrosscategories(Datarequest value);

	public Datarequest getCategories();

	public void setCategories(Datarequest value);

	public Datarequest getDetailcategories();

	public void setDetailcategories(Datarequest value);

	public Datarequest getVirtualdocuments();

	public void setVirtualdocuments(Datarequest value);

	public Datarequest getDocuments();

	public void setDocuments(Datarequest value);

	public Datarequest getSortorders();

	public void setSortorders(Datarequest value);

	public Datarequest getPricelevels();

	public void setPricelevels(Datarequest value);

	public Datarequest getPriceformulas();

	public void setPriceformulas(Datarequest value);

	public Datarequest getStockarticleunits();

	public void setStockarticleunits(Datarequest value);

	public Datarequest getFinancialserviceproviders();

	public void setFinancialserviceproviders(Datarequest value);

	public Datarequest getFinancecategories();

	public void setFinancecategories(Datarequest value);

	public Datarequest getFinancetypes();

	public void setFinancetypes(Datarequest value);

	public Datarequest getVats();

	public void setVats(Datarequest value);

	public Datarequest getMenucards();

	public void setMenucards(Datarequest value);

	public Datarequest getSites();

	public void setSites(Datarequest value);

	public Datarequest getArticles();

	public void setArticles(Datarequest value);

	public Datarequest getUsers();

	public void setUsers(Datarequest value);

	public Datarequest getGroups();

	public void setGroups(Datarequest value);

	public Datarequest getWaiterroles();

	public void setWaiterroles(Datarequest value);

	public Datarequest getWaiters();

	public void setWaiters(Datarequest value);

	public Datarequest getNaturalpersons();

	public void setNaturalpersons(Datarequest value);

	public Datarequest getAcfs();

	public void setAcfs(Datarequest value);

	public Datarequest getPrintertypes();

	public void setPrintertypes(Datarequest value);

	public Datarequest getPrinters();

	public void setPrinters(Datarequest value);

	public Datarequest getTerminaltypes();

	public void setTerminaltypes(Datarequest value);

	public Datarequest getTerminals();

	public void setTerminals(Datarequest value);

	public Datarequest getProfiles();

	public void setProfiles(Datarequest value);

	/**
	 * Businessoverview takes its own Businessoverviewrequest type instead of the Datarequest used
	 * by the entries around it.
	 */
	public Businessoverviewrequest getBusinessoverview();

	public void setBusinessoverview(Businessoverviewrequest value);

	/**
	 * Revenue and Timereporting are lists with no setter, so callers reach them only through these
	 * getters. Unlike the single-valued entries, each can hold several requests.
	 */
	public java.util.List<Revenuerequest> getRevenue();

	public java.util.List<Timereportingrequest> getTimereporting();

	/**
	 * Timerules, Debitors and Vouchers follow the same single Datarequest getter and setter
	 * pattern as the entries above.
	 */
	public Datarequest getTimerules();

	public void setTimerules(Datarequest value);

	public Datarequest getDebitors();

	public void setDebitors(Datarequest value);

	public Datarequest getVouchers();

	public void setVouchers(Datarequest value);

}

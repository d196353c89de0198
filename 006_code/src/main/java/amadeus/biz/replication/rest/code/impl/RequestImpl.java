/*
 * Models the replication request element for JAXB. Each optional child element selects one kind of
 * data, and most of them share the DatarequestImpl type. JAXB reads and writes the fields directly
 * in propOrder order, while callers use the interface-typed getters and setters. Single children
 * are replaced through setters, which downcast to the impl class. The repeated revenue and
 * timereporting children have no setters and are filled through the lists their getters return.
 * Children left unset stay null and are not written.
 */
package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Businessoverviewrequest;
import amadeus.biz.replication.rest.code.Datarequest;
import amadeus.biz.replication.rest.code.Request;
import amadeus.biz.replication.rest.code.Revenuerequest;
import amadeus.biz.replication.rest.code.Timereportingrequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder must name every mapped field exactly once. Adding, renaming or removing a field means
 * editing this list too, or creating the JAXBContext fails with an illegal-annotation error. This
 * order is also the element order in marshalled XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "request", namespace = "http://www.amadeus-software.at/replication", propOrder = { "organization", "plulists", "plunumbers", "mecgroups", "meccodes", "grosscategories", "categories",
        "detailcategories", "virtualdocuments", "documents", "sortorders", "pricelevels", "priceformulas", "stockarticleunits", "financialserviceproviders", "financecategories", "financetypes", "vats",
        "menucards", "sites", "articles", "users", "groups", "waiterroles", "waiters", "naturalpersons", "acfs", "printertypes", "printers", "terminaltypes", "terminals", "profiles", "businessoverview",
        "revenue", "timereporting", "timerules", "debitors", "vouchers" })
public class RequestImpl implements Request {

  // Typed as Object with no annotation, so field access still maps it as an element named
  // organization that can hold any type. The accessors pass its value through without any check.
  protected Object organization;
  // Every plain data request uses DatarequestImpl. type= tells JAXB which class to create, because
  // the getters only expose the Datarequest interface.
  @XmlElement(type = DatarequestImpl.class)
  protected DatarequestImpl plulists;
  @XmlElement(type = DatarequestImpl.class)
  protected DatarequestImpl plunumbers;
  @XmlElement(type = DatarequestImpl.class)
  protected DatarequestImpl mecgroups;
  @XmlElement(type = DatarequestImpl.class)
  protected DatarequestImpl meccodes;
  @XmlElement(type = DatarequestImpl.class)
  protected DatarequestImpl grosscategories;
  @XmlElement(type = DatarequestImpl.class)
  protected DatarequestImpl categories;
  @XmlElement(type = DatarequestImpl.class)
  protected DatarequestImpl detailcategories;
  @XmlElement(type = DatarequestImpl.class)
  protected DatarequestImpl virtualdocuments;
  @XmlElement(type = DatarequestImpl.class)
  protected DatarequestImpl documents;
  @XmlElement(type = DatarequestImpl.class)
  protected DatarequestImpl sortorders;
  @XmlElement(type = DatarequestImpl.class)
  protected DatarequestImpl pricelevels;
  @XmlElement(type = DatarequestImpl.class)
  protected DatarequestImpl priceformulas;
  @XmlElement(type = DatarequestImpl.class)
  protected DatarequestImpl stockarticleunits;
  @XmlElement(type = DatarequestImpl.class)
  protected DatarequestImpl financialserviceproviders;
  @XmlElement(type = DatarequestImpl.class)
  protected DatarequestImpl financecategories;
  @XmlElement(type = DatarequestImpl.class)
  protected DatarequestImpl financetypes;
  @XmlElement(type = DatarequestImpl.class)
  protected DatarequestImpl vats;
  @XmlElement(type = DatarequestImpl.class)
  protected DatarequestImpl menucards;
  @XmlElement(type = DatarequestImpl.class)
  protected DatarequestImpl sites;
  @XmlElement(type = DatarequestImpl.class)
  protected DatarequestImpl articles;
  @XmlElement(type = DatarequestImpl.class)
  protected DatarequestImpl users;
  @XmlElement(type = DatarequestImpl.class)
  protected DatarequestImpl groups;
  @XmlElement(type = DatarequestImpl.class)
  protected DatarequestImpl waiterroles;
  @XmlElement(type = DatarequestImpl.class)
  protected DatarequestImpl waiters;
  @XmlElement(type = DatarequestImpl.class)
  protected DatarequestImpl naturalpersons;
  @XmlElement(type = DatarequestImpl.class)
  protected DatarequestImpl acfs;
  @XmlElement(type = DatarequestImpl.class)
  protected DatarequestImpl printertypes;
  @XmlElement(type = DatarequestImpl.class)
  protected DatarequestImpl printers;
  @XmlElement(type = DatarequestImpl.class)
  protected DatarequestImpl terminaltypes;
  @XmlElement(type = DatarequestImpl.class)
  protected DatarequestImpl terminals;
  @XmlElement(type = DatarequestImpl.class)
  protected DatarequestImpl profiles;
  // Apart from organization, businessoverview and the two lists after it are the only children
  // that do not use DatarequestImpl.
  @XmlElement(type = BusinessoverviewrequestImpl.class)
  protected BusinessoverviewrequestImpl businessoverview;
  // A list, so a request may carry any number of revenue elements, each unmarshalled as a
  // RevenuerequestImpl. They are written one after another at this position, between
  // businessoverview and timereporting.
  @XmlElement(type = RevenuerequestImpl.class)
  protected List<Revenuerequest> revenue;
  @XmlElement(type = TimereportingrequestImpl.class)
  protected List<Timereportingrequest> timereporting;
  @XmlElement(type = DatarequestImpl.class)
  protected DatarequestImpl timerules;
  @XmlElement(type = DatarequestImpl.class)
  protected DatarequestImpl debitors;
  // Only vouchers is marked required, so a schema generated from this class makes this element
  // mandatory. The getter and setter still return and accept null, and nothing here checks for it.
  @XmlElement(required = true, type = DatarequestImpl.class)
  protected DatarequestImpl vouchers;

  @Override
  public Object getOrganization() {
    return organization;
  }

  @Override
  public void setOrganization(final Object value) {
    // Accepts any object, but JAXB must know its runtime class. If it does not, the failure only
    // shows up when the request is marshalled, not here.
    organization = value;
  }

  @Override
  public Datarequest getPlulists() {
    // Returns the stored object itself, so changes made through the returned interface alter this
    // request. Null means the child was absent on input or was never set.
    return plulists;
  }

  @Override
  public void setPlulists(final Datarequest value) {
    // Any Datarequest that is not a DatarequestImpl fails here with ClassCastException, and every
    // Datarequest setter below works the same way. Passing null clears the child, so it is omitted
    // from the XML.
    plulists = (DatarequestImpl) value;
  }

  @Override
  public Datarequest getPlunumbers() {
    return plunumbers;
  }

  @Override
  public void setPlunumbers(final Datarequest value) {
    plunumbers = (DatarequestImpl) value;
  }

  @Override
  public Datarequest getMecgroups() {
    return mecgroups;
  }

  @Override
  public void setMecgroups(final Datarequest value) {
    mecgroups = (DatarequestImpl) value;
  }

  @Override
  public Datarequest getMeccodes() {
    return meccodes;
  }

  @Override
  public void setMeccodes(final Datarequest value) {
    meccodes = (DatarequestImpl) value;
  }

  @Override
  public Datarequest getGrosscategories() {
    return grosscategories;
  }

  @Override
  public void setGrosscategories(final Datarequest value) {
    grosscategories = (DatarequestImpl) value;
  }

  @Override
  public Datarequest getCategories() {
    return categories;
  }

  @Override
  public void setCategories(final Datarequest value) {
    categories = (DatarequestImpl) value;
  }

  @Override
  public Datarequest getDetailcategories() {
    return detailcategories;
  }

  @Override
  public void setDetailcategories(final Datarequest value) {
    detailcategories = (DatarequestImpl) value;
  }

  @Override
  public Datarequest getVirtualdocuments() {
    return virtualdocuments;
  }

  @Override
  public void setVirtualdocuments(final Datarequest value) {
    virtualdocuments = (DatarequestImpl) value;
  }

  @Override
  public Datarequest getDocuments() {
    return documents;
  }

  @Override
  public void setDocuments(final Datarequest value) {
    documents = (DatarequestImpl) value;
  }

  @Override
  public Datarequest getSortorders() {
    return sortorders;
  }

  @Override
  public void setSortorders(final Datarequest value) {
    sortorders = (DatarequestImpl) value;
  }

  @Override
  public Datarequest getPricelevels() {
    return pricelevels;
  }

  @Override
  public void setPricelevels(final Datarequest value) {
    pricelevels = (DatarequestImpl) value;
  }

  @Override
  public Datarequest getPriceformulas() {
    return priceformulas;
  }

  @Override
  public void setPriceformulas(final Datarequest value) {
    priceformulas = (DatarequestImpl) value;
  }

  @Override
  public Datarequest getStockarticleunits() {
    return stockarticleunits;
  }

  @Override
  public void setStockarticleunits(final Datarequest value) {
    stockarticleunits = (DatarequestImpl) value;
  }

  @Override
  public Datarequest getFinancialserviceproviders() {
    return financialserviceproviders;
  }

  @Override
  public void setFinancialserviceproviders(final Datarequest value) {
    financialserviceproviders = (DatarequestImpl) value;
  }

  @Override
  public Datarequest getFinancecategories() {
    return financecategories;
  }

  @Override
  public void setFinancecategories(final Datarequest value) {
    financecategories = (DatarequestImpl) value;
  }

  @Override
  public Datarequest getFinancetypes() {
    return financetypes;
  }

  @Override
  public void setFinancetypes(final Datarequest value) {
    financetypes = (DatarequestImpl) value;
  }

  @Override
  public Datarequest getVats() {
    return vats;
  }

  @Override
  public void setVats(final Datarequest value) {
    vats = (DatarequestImpl) value;
  }

  @Override
  public Datarequest getMenucards() {
    return menucards;
  }

  @Override
  public void setMenucards(final Datarequest value) {
    menucards = (DatarequestImpl) value;
  }

  @Override
  public Datarequest getSites() {
    return sites;
  }

  @Override
  public void setSites(final Datarequest value) {
    sites = (DatarequestImpl) value;
  }

  @Override
  public Datarequest getArticles() {
    return articles;
  }

  @Override
  public void setArticles(final Datarequest value) {
    articles = (DatarequestImpl) value;
  }

  @Override
  public Datarequest getUsers() {
    return users;
  }

  @Override
  public void setUsers(final Datarequest value) {
    users = (DatarequestImpl) value;
  }

  @Override
  public Datarequest getGroups() {
    return groups;
  }

  @Override
  public void setGroups(final Datarequest value) {
    groups = (DatarequestImpl) value;
  }

  @Override
  public Datarequest getWaiterroles() {
    return waiterroles;
  }

  @Override
  public void setWaiterroles(final Datarequest value) {
    waiterroles = (DatarequestImpl) value;
  }

  @Override
  public Datarequest getWaiters() {
    return waiters;
  }

  @Override
  public void setWaiters(final Datarequest value) {
    waiters = (DatarequestImpl) value;
  }

  @Override
  public Datarequest getNaturalpersons() {
    return naturalpersons;
  }

  @Override
  public void setNaturalpersons(final Datarequest value) {
    naturalpersons = (DatarequestImpl) value;
  }

  @Override
  public Datarequest getAcfs() {
    return acfs;
  }

  @Override
  public void setAcfs(final Datarequest value) {
    acfs = (DatarequestImpl) value;
  }

  @Override
  public Datarequest getPrintertypes() {
    return printertypes;
  }

  @Override
  public void setPrintertypes(final Datarequest value) {
    printertypes = (DatarequestImpl) value;
  }

  @Override
  public Datarequest getPrinters() {
    return printers;
  }

  @Override
  public void setPrinters(final Datarequest value) {
    printers = (DatarequestImpl) value;
  }

  @Override
  public Datarequest getTerminaltypes() {
    return terminaltypes;
  }

  @Override
  public void setTerminaltypes(final Datarequest value) {
    terminaltypes = (DatarequestImpl) value;
  }

  @Override
  public Datarequest getTerminals() {
    return terminals;
  }

  @Override
  public void setTerminals(final Datarequest value) {
    terminals = (DatarequestImpl) value;
  }

  @Override
  public Datarequest getProfiles() {
    return profiles;
  }

  @Override
  public void setProfiles(final Datarequest value) {
    profiles = (DatarequestImpl) value;
  }

  @Override
  public Businessoverviewrequest getBusinessoverview() {
    return businessoverview;
  }

  @Override
  public void setBusinessoverview(final Businessoverviewrequest value) {
    // The same cast rule applies with BusinessoverviewrequestImpl: any other
    // Businessoverviewrequest implementation throws ClassCastException.
    businessoverview = (BusinessoverviewrequestImpl) value;
  }

  @Override
  public List<Revenuerequest> getRevenue() {
    // The list is created on first access and then kept. The getter therefore never returns null,
    // and repeated calls return the same list, so later calls see earlier additions. An empty list
    // writes no revenue elements.
    if (revenue == null)
      revenue = new ArrayList<Revenuerequest>();
    return revenue;
  }

  @Override
  public List<Timereportingrequest> getTimereporting() {
    // Same lazy pattern as revenue. Leaving this list empty, or clearing it, drops every
    // timereporting element from the output.
    if (timereporting == null)
      timereporting = new ArrayList<Timereportingrequest>();
    return timereporting;
  }

  // timerules, debitors and vouchers come after the two lists in propOrder. They are therefore
  // written after all revenue and timereporting elements, even though they are plain data requests
  // like those before businessoverview.
  @Override
  public Datarequest getTimerules() {
    return timerules;
  }

  @Override
  public void setTimerules(final Datarequest value) {
    timerules = (DatarequestImpl) value;
  }

  @Override
  public Datarequest getDebitors() {
    return debitors;
  }

  @Override
  public void setDebitors(final Datarequest value) {
    debitors = (DatarequestImpl) value;
  }

  @Override
  public Datarequest getVouchers() {
    // This can return null despite the required flag, for example on a request built in code where
    // setVouchers was never called.
    return vouchers;
  }

  @Override
  public void setVouchers(final Datarequest value) {
    vouchers = (DatarequestImpl) value;
  }

}

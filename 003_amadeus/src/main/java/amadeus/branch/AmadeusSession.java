package amadeus.branch;

import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.TableHeaderArchive;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.VirtualDocument;
import amadeus.branch.documents.jobs.OutputJob;
import amadeus.branch.profiles.OperationsProfile;
import amadeus.branch.profiles.Parameter;
import amadeus.common.ApplicationContext;
import amadeus.common.Organization;

import java.util.List;

/**
 * A session represents a waiter logged in on a terminal.
 */
public interface AmadeusSession {

  /**
   * Get the session id.
   */
  public long getId();

  /**
   * Get the organization of this session.
   */
  public Organization getOrganization();

  /**
   * Get the terminal this session is for.
   */
  public Terminal getTerminal();

  /**
   * Get the alias terminal of this session.
   *
   * @see Terminal#getAlias()
   */
  public Terminal getTerminalAlias();

  /**
   * Check if terminal is marked as open.
   */
  public boolean isTerminalOpen();

  /**
   * Set terminal open/closed.
   *
   * @param open terminal status
   */
  public void setTerminalOpen(ApplicationContext context, boolean open);

  /**
   * Get the logged-in waiter.
   */
  Waiter getWaiter();

  /**
   * Set the logged-in waiter.
   */
  void setWaiter(Waiter waiter);

  /**
   * Get the master waiter.
   */
  Waiter getMasterWaiter();

  /**
   * Set the master waiter.
   */
  void setMasterWaiter(Waiter waiter);


  /**
   * Returns the standard site of this terminal.
   */
  Site getStandardSite();

  /**
   * Returns the current site of this terminal.
   */
  Site getSite();

  /**
   * Set a new site for this terminal.
   */
  void setSite(Site site);

  /**
   * Returns the override site of this session.
   */
  Site getOverrideSite();
  /**
   * Pairs with getOverrideSite; the override is held per session, apart from the standard and
   * current site.
   */
  void setOverrideSite(Site site);

  /**
   * Returns the current transaction id within a session.
   */
  Integer getTransactionId();
  /**
   * Pairs with getTransactionId; the id is boxed, so null is a possible value.
   */
  void setTransactionId(Integer transactionId);

  /**
   * Returns true if this session is blocked.
   */
  boolean isBlocked();


  /**
   * Refresh the waiter parameters of this session.
   */
  boolean refreshWaiterParameters(ApplicationContext context);

  /**
   * Refresh the terminal parameters of this session.
   */
  boolean refreshTerminalParameters(ApplicationContext context);

  /**
   * Refresh the site parameters of this session.
   */
  boolean refreshSiteParameters(ApplicationContext context);

  /**
   * Get the current booking table for the terminal.
   */
  TableHeader getTable();

  /**
   * Set currently selected table for session.
   */
  void setTable(TableHeader table);

  /**
   * Gets the current booking table archive entry for the terminal.
   */
  TableHeaderArchive getTableArchive();

  /**
   * Sets the current booking table archive entry.
   */
  void setTableArchive(TableHeaderArchive tha);

  /**
   * The split table ids as a string.
   */
  String getSplitTableIds();
  /**
   * Replaces the whole id string; addSplitTableId and containsSplitTableId work on the same value.
   */
  void setSplitTableIds(String ids);

  /**
   * Add a table to the split table ids.
   */
  void addSplitTableId(Long tableId);

  /**
   * Checks if a table with the id is in the split table ids.
   */
  boolean containsSplitTableId(Long id);

  /**
   * Whether the master waiter is overridden.
   */
  boolean isMasterWaiterOverride();
  /**
   * Pairs with isMasterWaiterOverride and is kept apart from setMasterWaiter.
   */
  void setMasterWaiterOverride(boolean state);

  /**
   * Returns all waiter parameters.
   */
  Parameter[] getAllWaiterParameters();

  /**
   * Returns all terminal parameters.
   */
  Parameter[] getAllTerminalParameters();

  /**
   * Returns all site parameters.
   */
  Parameter[] getAllSiteParameters();

  /**
   * Unlike getSite(), this form takes a context, so it may resolve the site rather than just
   * return the stored one.
   */
  public Site getSite(ApplicationContext context);

  public MenuCard getMenucard(ApplicationContext context);

  /**
   * Boxed Boolean, so callers must allow for null as well as true and false.
   */
  public Boolean getDDIsActive();

  /**
   * Boxed Boolean, so callers must allow for null as well as true and false.
   */
  public Boolean getDDUseStrictMode();

  public Terminal getDD(ApplicationContext context);

  public Terminal getDDWaiter(ApplicationContext context);

  public Waiter getDDTapster(ApplicationContext context);

  public Waiter getDDTapsterWaiter(ApplicationContext context);

  public FloatingGuestCheckNumber getFGC(ApplicationContext context);

  /**
   * The price level is looked up through the context, while getVatLevel needs none.
   */
  int getPriceLevel(ApplicationContext context);

  int getVatLevel();

  boolean useMenucardOnly();

  String getPluList();

  /**
   * Get a list of all virtual documents of this session
   */
  List<VirtualDocument> getVirtualDocuments(ApplicationContext context);

  /**
   * Get a list of all virtual bill documents of this session
   */
  List<VirtualDocument> getVirtualBillDocuments(ApplicationContext context);

  /**
   * Get the document a virtual document is mapped to for printing
   *
   * @param vdocnumber number of the virtual document
   */
  Document getDocument(ApplicationContext context, int vdocnumber);

  /**
   * Get a parameter by name.
   *
   * @param name parameter name
   */
  String getParameter(String name);

  /**
   * Check if a value is in a parameter.
   *
   * @param name parameter name
   */
  boolean isInParameter(String name, int objNumber);

  /**
   * Table flags from here to isTableOverride match the entries of
   * ParameterDefinition.OperationsProfileTable.
   */
  boolean isTableInputAllowed();

  boolean isTableInputRequired();

  boolean isProtectedStation();

  boolean useWaitersOwnTable();

  boolean isOverlappingCharging();

  boolean isTableOverride();

  /**
   * Print all jobs.
   *
   * @param jobs the jobs to print out
   */
  void printJobs(ApplicationContext context, OutputJob[] jobs);

  /**
   * A profile set here is held apart from the table profile below.
   */
  public OperationsProfile getOverrideProfile();

  public void setOverrideProfile(OperationsProfile profile);

  public OperationsProfile getTableProfile();

  public void setTableProfile(OperationsProfile profile);

  public boolean isGuestNumber4Tablemandatory();

  public boolean isPagerNumber4Tablemandatory();

  public boolean isPagerNumberUnique();

  /**
   * @return the default drink dispenser waiter
   */
  public Waiter getDDefaultWAiter(ApplicationContext context);

}

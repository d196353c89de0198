package amadeus.common;

/**
 * Extends BusinessService, so an implementation can be obtained by name through
 * ApplicationController.getBusinessService.
 */
public interface DataAccessObject<T extends DomainObject> extends BusinessService {
	
	public T newInstance(ApplicationContext appctx);
	
	/**
	 * Saves the given <code>DomainObject</code> from parameter <code>obj</code> into the
	 * persistency layer.
	 * @param obj
	 * @return
	 */
	public boolean save(ApplicationContext appctx, T obj);
	
	/**
	 * Deletes the given <code>DomainObject</code> from parameter <code>obj</code> from the
	 * persistency layer.
	 * @param obj
	 * @return
	 */
	public boolean delete(ApplicationContext appctx, T obj);
	
	/**
	 * Loads the <code>DomainObject</code> uniquely identified by the <code>id</code>
	 * out of the persistency layer.
	 * @param id
	 * @return
	 */
	public T read(ApplicationContext appctx, int id);
	
	/**
	 * Loads all <code>DomainObject</code>s matching the given <code>template</code>
	 * out of the persistency layer and returns them as an array.
	 * @param template
	 * @return Array of <code>DomainObject</code>
	 */
	public T[] readAll(ApplicationContext appctx, T template);

	/**
	 * Looks up by the user-facing name or number from DomainObject, not by the internal id.
	 */
	public T readByName(ApplicationContext appctx, String name);
	
	public T readByNumber(ApplicationContext appctx, int number);
	
	/**
	 * The next two methods mirror that split: getNextAvailableNumber gives the user-facing number,
	 * getNextAvailableId the internal id.
	 */
	public int getNextAvailableNumber(ApplicationContext appctx);
	
	public int getNextAvailableId(ApplicationContext appctx);
	
	public DomainObjectOverview getOverview(ApplicationContext appctx);
}

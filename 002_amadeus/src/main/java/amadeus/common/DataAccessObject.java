package amadeus.common;

public interface DataAccessObject extends BusinessService {
	
	public DomainObject newInstance(ApplicationContext appctx);
	
	/**
	 * Saves the given <code>DomainObject</code> from parameter <code>obj</code> into the
	 * persistency layer.
	 * @param obj
	 * @return
	 */
	public boolean save(ApplicationContext appctx, DomainObject obj);
	
	/**
	 * Deletes the given <code>DomainObject</code> from parameter <code>obj</code> from the
	 * persistency layer.
	 * @param obj
	 * @return
	 */
	public boolean delete(ApplicationContext appctx, DomainObject obj);
	
	/**
	 * Loads the <code>DomainObject</code> uniquely identified by the <code>id</code>
	 * out of the persistency layer.
	 * @param id
	 * @return
	 */
	public DomainObject read(ApplicationContext appctx, int id);
	
	/**
	 * Loads all <code>DomainObject</code>s matching the given <code>template</code>
	 * out of the persistency layer and returns them as an array.
	 * @param template
	 * @return Array of <code>DomainObject</code>
	 */
	public DomainObject[] readAll(ApplicationContext appctx, DomainObject template);

	public DomainObject readByName(ApplicationContext appctx, String name);
	
	public DomainObject readByNumber(ApplicationContext appctx, int number);
	
	public int getNextAvailableNumber(ApplicationContext appctx);
	
	public int getNextAvailableId(ApplicationContext appctx);
	
	public DomainObjectOverview getOverview(ApplicationContext appctx);
}

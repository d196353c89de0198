package amadeus.branch.article.impl;

import amadeus.branch.article.MecCode;
import amadeus.branch.article.MecCodeManager;
import amadeus.branch.article.SalesArticle;

/**
 * Implements the MEC code manager
 */
public final class MecCodeManagerImpl implements MecCodeManager
{
	/** Single instance of the class implementing the singleton pattern */
	private static MecCodeManagerImpl instance = new MecCodeManagerImpl();

	/**
	 * Private constructor
	 */
	private MecCodeManagerImpl()
	{}

	/**
	 * Returns a MecCodeManager instance
	 * 
	 * @return the MecCodeManager instance
	 */
	public static MecCodeManager getInstance()
	{
		// Stateless singleton shared by all callers.
		return instance;
	}

	/**
	 * @see amadeus.branch.article.MecCodeManager#associate(amadeus.branch.article.SalesArticle, amadeus.branch.article.MecCode)
	 */
	@Override
	public boolean associate(SalesArticle salesArticle, MecCode mecCode)
	{
		// ensures the implementation type
		SalesArticleImpl salesimpl = (SalesArticleImpl)salesArticle;

		// if MecCode is already associated or don't need to add any additional MecCode
		if (salesimpl.isMecCodeAssociate(mecCode))
		{
			// Associating a code that is already present leaves it alone and still reports
			// success.
			return true;
		}

		// adds the MecCode
		salesimpl.addMecCodes(mecCode);
		return true;
	}

	/**
	 * @see amadeus.branch.article.MecCodeManager#separate(amadeus.branch.article.SalesArticle, amadeus.branch.article.MecCode)
	 */
	@Override
	public boolean separate(SalesArticle salesArticle, MecCode mecCode)
	{
		// ensures the implementation type
		SalesArticleImpl salesimpl = (SalesArticleImpl)salesArticle;

		// removes the MecCode
		if (salesimpl.isMecCodeAssociate(mecCode))
		{
			// Removes only when the code is associated; either way the call returns true.
			salesimpl.removeMecCodes(mecCode);
		}
		return true;
	}
}

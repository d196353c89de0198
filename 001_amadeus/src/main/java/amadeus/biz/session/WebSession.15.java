package amadeus.biz.session;

import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.article.PluList;
import amadeus.branch.article.PluNumber;
import amadeus.branch.article.PluNumberManager;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.impl.PluNumberImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote
{	

	/**
	 * Speichert die Daten einer PLU-Liste in die Datenbank. Die PLU-Liste wird anhand der <b>oldnbr</b>, die in
	 * <code>plulist</code> enthalten ist, identifiziert.
	 */
	@Override
	@SuppressWarnings(	{ "rawtypes", "unchecked" })
	public Map<String, Object> savePluList(Map<String, Object> plulist)
	{
		Map<String, Object> response = null;
		int oldnbr = (plulist.get("oldnbr") != null) ? Integer.valueOf((String) plulist.get("oldnbr")).intValue() : -1;
		ApplicationContext appctx = getApplicationContext();
		PluList plu;
		if (oldnbr == -1)
		{
			plu = (PluList) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,
					"PluListDao")).newInstance(appctx);
		}
		else
		{
			plu = (PluList) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,
					"PluListDao")).readByNumber(appctx, oldnbr);
		}
		if (plu != null)
		{
			int nbr;
			try
			{
				nbr = Integer.valueOf((String) plulist.get("number")).intValue();
			}
			catch (NumberFormatException exc)
			{
				nbr = 0;
			}
			plu.setNumber(nbr);
			plu.setName((String) plulist.get("name"));
			plu.setDescription((String) plulist.get("description"));
			if (plulist.get("image") != null)
			{
				if ("-1".equals(plulist.get("image")))
				{
					plu.setImage(null);
				}
				else
				{
					plu.setImage((String) plulist.get("image"));
				}
			}
			plu.setActive("true".equals(plulist.get("active")));
			appctx.getPersistencySession().beginTransaction();

			PluNumber pn;
			PluNumber[] oldPluNumbers = plu.getPluNumbers();
			// remove the PLU numbers that are no longer part of the submitted list
			for (PluNumber pluNumber : oldPluNumbers)
			{
				if (!containsPluNumber((List) plulist.get("plunumbers"), pluNumber.getNumber()))
				{
					plu.removePluNumber(pluNumber);
					((PluNumberManager) ApplicationController.getInstance().getBusinessService(appctx,
							"PluNumberManager")).delete(appctx, pluNumber);
					appctx.getPersistencySession().flush();
				}
			}

			int nextId = ((PluNumberManager) ApplicationController.getInstance().getBusinessService(appctx,
					"PluNumberManager")).getNextAvailableId(appctx);
			for (Map<String, Object> plunumber : (List<Map<String, Object>>) (List) plulist.get("plunumbers"))
			{
				Integer number = (Integer) plunumber.get("number");
				pn = null;

				if (containsPluNumber(oldPluNumbers, number.intValue()))
				{
					for (PluNumber nr : plu.getPluNumbers())
					{
						if (nr.getNumber() == number.intValue())
						{
							pn = nr;
						}
					}
				}
				else
				{
					pn = ((PluNumberManager) ApplicationController.getInstance().getBusinessService(
							appctx, "PluNumberManager")).newInstance(appctx);
					plu.addPluNumber(pn);
					((PluNumberImpl) pn).setId(nextId++);
				}
				if (pn != null)
				{
					pn.setNumber(number);
					pn.setPluList(plu);
					String acode = "" + plunumber.get("code");
					if (("null".equals(acode)) || (StringUtils.trimToNull(acode) == null))
					{
						pn.setAlphacode(null);
					}
					else
					{
						pn.setAlphacode("" + plunumber.get("code"));
					}
					pn.setPriceLevel((Integer) plunumber.get("pricelevel"));
					Integer aNbr = (Integer) plunumber.get("article");
					SalesArticle article = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance()
							.getBusinessService(appctx, "SalesArticleDao")).readByNumber(appctx, aNbr);
					pn.setArticle(article);
					try
					{
						((PluNumberManager) ApplicationController.getInstance().getBusinessService(appctx,
								"PluNumberManager")).save(appctx, pn);
					}
					catch (Exception e)
					{
						return null;
					}
				}
			}
			((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).save(
					appctx, plu);
			appctx.getPersistencySession().commitTransaction();
			response = getPluList(plu.getNumber());
		}
		closeApplicationContext(appctx);
		return response;
	}

	private boolean containsPluNumber(PluNumber[] pluNumbers, int nbr)
	{
		if (pluNumbers == null) {
			return false;
		}
		for (PluNumber pn : pluNumbers) {
			if (pn.getNumber() == nbr) {
				return true;
			}
		}
		return false;
	}

	private boolean containsPluNumber(List<Map<String, Object>> pluNumbers, int nbr)
	{
		if (pluNumbers == null) {
			return true;
		}
		for (Map<String, Object> pn : pluNumbers) {
			if (((Integer) pn.get("number")).intValue() == nbr) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean deletePluList(int nbr)
	{
		ApplicationContext appctx = getApplicationContext();
		try
		{
			PluList plulist = (PluList) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(
					appctx, "PluListDao")).readByNumber(appctx, nbr);
			if (plulist == null) {
				return true;
			}
			List<Integer> matches = new ArrayList<>();
			if (!matches.isEmpty()) {
				return false;
			}
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PluListDao"))
					.delete(appctx, plulist);
			appctx.getPersistencySession().commitTransaction();
		}
		finally
		{
			closeApplicationContext(appctx);
		}
		return true;
	}

	@Override
	public Map<String, Object> getArticle(int nbr)
	{
		if (!isLoggedIn()) {
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		SalesArticle article = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance()
				.getBusinessService(appctx, "SalesArticleDao")).readByNumber(appctx, nbr);
		Map<String, Object> map = mapArticle(appctx, article);
		closeApplicationContext(appctx);
		return map;
	}

}

/*
 * Builds the dataset lists for an article sales report and a quantity-control report from the
 * MainandTendersList entries that ArticleList produces. Each report begins with criteria datasets:
 * date range and waiter for sales, waiter only for quantity. It then walks the entries in
 * ascending main article number, emitting one dataset per main article followed by its tender
 * lines, plus rabatt lines in the sales report. sortByComparator supplies that order by copying
 * the entries into a LinkedHashMap. The single instance is reached through getInstance.
 */
package amadeus.branch.reporting.tools.article;

import amadeus.branch.Waiter;
import amadeus.branch.documents.criteria.Criteria;
import amadeus.branch.reporting.tools.AbstractReportDataSource;
import amadeus.common.ApplicationContext;
import amadeus.common.impl.MasterDataManagerImpl;
import amadeus.crm.profile.NaturalPerson;
import amadeus.jaxb.model.Dataset;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class ArticleReportDataSource extends AbstractReportDataSource {

	private static final ArticleReportDataSource INSTANCE = new ArticleReportDataSource();

	private ArticleReportDataSource() {
		super();
	}

	public static ArticleReportDataSource getInstance() {
		return INSTANCE;
	}

	@Override
	public List<Dataset> getReportData(ApplicationContext appctx, Date dateFrom, Date dateUntil, Waiter waiter, Map<String, String> queryParams, Criteria documentcriteria)
	{
		// Delegates to the longer overload with from 0, length 0 and byCount false.
		return getReportData(appctx, dateFrom, dateUntil, waiter, queryParams, 0, 0, false);
	}
	public List<Dataset> getReportData(ApplicationContext appctx, Date dateFrom, Date dateUntil, Waiter waiter, Map<String, String> queryParams, int from, int length, boolean byCount)
	{
		List<Dataset> datasets = new ArrayList<Dataset>();

		SimpleDateFormat sdf = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDateFormat());

		// Without dateFrom, both bounds show the organization's business date; with dateFrom but
		// no dateUntil, the range is that single day.
		Dataset dataset = factory.createDatasetWithType("report.article.datecriteria");
		if (dateFrom != null)
		{
			dataset.setDateFrom(sdf.format(dateFrom));
			if (dateUntil != null) {
				dataset.setDateUntil(sdf.format(dateUntil));
			}else {
				dataset.setDateUntil(sdf.format(dateFrom));
			}
		}
		else
		{
			dataset.setDateFrom(sdf.format(appctx.getOrganization().getBusinessDate()));
			dataset.setDateUntil(sdf.format(appctx.getOrganization().getBusinessDate()));
		}
		datasets.add(dataset);

		// Waiter criteria are reported only when a waiter is given; the same waiter also narrows
		// the query below.
		if (waiter != null) {
			dataset = factory.createDatasetWithType("report.article.waitercriteria");
			dataset.setWaiterNumber(waiter.getNumber());
			dataset.setWaiterName(waiter.getName());
			NaturalPerson p = waiter.getPerson(appctx);
			dataset.setWaiterPersonNumber(p.getNumber());
			dataset.setWaiterPersonFirstname(p.getFirstName());
			dataset.setWaiterPersonMiddlename(p.getMiddleName());
			dataset.setWaiterPersonLastname(p.getLastName());
			datasets.add(dataset);
		}

		ArticleList article = new ArticleList();
		// The date and count arguments of getData are passed as null; only dateFrom and dateUntil
		// reach the query.
		Map<Integer, MainandTendersList> articles = article.getData(appctx,null,null,dateFrom, dateUntil, waiter);
		
		// The HashMap from getData has no defined order, so the entries are sorted by main article
		// number before any lines are emitted.
		Map<Integer, MainandTendersList> sortedMap = sortByComparator(articles);
		
		for(MainandTendersList a : sortedMap.values()){
			ArticleList mainart = a.getMainArticle();
			dataset = factory.createDatasetWithType("report.article.article");
			// An entry without a main article produces no lines at all, including its tenders and
			// rabatt items.
			if (mainart == null) continue;
			dataset.setArticleNumber(mainart.getArtNbr());
			dataset.setArticleName(mainart.getName());
			dataset.setArticleCount(mainart.getCount());
			
			// The comparison maps -0.0 to 0.0, since -0.0 != 0 is false; every non-zero balance
			// passes through unchanged.
			if(mainart.getBalance() != 0){
				dataset.setArticleBalance(mainart.getBalance());
			} else {
				dataset.setArticleBalance(0.0);
			}
			
			datasets.add(dataset);
			
			// Tender and rabatt items with a net count of zero are left out even when their
			// balance is non-zero; one sale offset by one reversal is an example. Both kinds use
			// the tender dataset type and follow HashMap order within an entry.
			Map<Integer, ArticleList> tenders = a.getTenders();
			for(Map.Entry<Integer, ArticleList> t : tenders.entrySet()){
				ArticleList tender = t.getValue();
				if(tender.getCount() == 0){
					continue;
				}
				dataset = factory.createDatasetWithType("report.article.tender");
				dataset.setArticleNumber(tender.getArtNbr());
				dataset.setArticleName(tender.getName());
				dataset.setArticleCount(tender.getCount());
				
				if(tender.getBalance() != 0){
					dataset.setArticleBalance(tender.getBalance());
				} else {
					dataset.setArticleBalance(0.0);
				}
				
				datasets.add(dataset);
			}

			Map<Integer, ArticleList> rabatt = a.getRabatt();
			for(Map.Entry<Integer, ArticleList> r : rabatt.entrySet()){
				ArticleList tender = r.getValue();
				if(tender.getCount() == 0){
					continue;
				}
				dataset = factory.createDatasetWithType("report.article.tender");
				dataset.setArticleNumber(tender.getArtNbr());
				dataset.setArticleName(tender.getName());
				dataset.setArticleCount(tender.getCount());
				
				if(tender.getBalance() != 0){
					dataset.setArticleBalance(tender.getBalance());
				} else {
					dataset.setArticleBalance(0.0);
				}
				
				datasets.add(dataset);
			}

		}
		return datasets;
	}
	   /**
	    * Sorts the entries ascending by main article number and returns them in a LinkedHashMap so
	    * iteration keeps that order; the keys themselves are kept unchanged.
	    */
	   private static Map<Integer, MainandTendersList> sortByComparator(Map<Integer, MainandTendersList> unsortMap) {

	        // Convert Map to List
	        List<Map.Entry<Integer, MainandTendersList>> list = new LinkedList<Map.Entry<Integer, MainandTendersList>>(unsortMap.entrySet());

	        // Sort list with comparator, to compare the Map values
	        Collections.sort(list, new Comparator<Map.Entry<Integer, MainandTendersList>>() {
	            @Override
	            public int compare(Map.Entry<Integer, MainandTendersList> o1,
	                    Map.Entry<Integer, MainandTendersList> o2) {
	           
	                // A missing main article throws inside the subtraction. The catch places such
	                // entries before all others and treats two of them as equal.
	                try{
	                	return (o1.getValue().getMainArticle().getArtNbr()) - (o2.getValue().getMainArticle().getArtNbr());
	                }catch(java.lang.NullPointerException e){
	                	boolean n1 = o1.getValue().getMainArticle() == null;
	                	boolean n2 = o2.getValue().getMainArticle() == null;
	                	return n1 == n2 ? 0 : (n1 ? -1 : 1);
	                }
	              
	            }
	        });
	        
	        // Convert sorted map back to a Map
	        Map<Integer, MainandTendersList> sortedMap = new LinkedHashMap<Integer, MainandTendersList>();
	        for (Iterator<Map.Entry<Integer, MainandTendersList>> it = list.iterator(); it.hasNext();) {
	            Map.Entry<Integer, MainandTendersList> entry = it.next();
	            sortedMap.put(entry.getKey(), entry.getValue());
	        }
	        return sortedMap;
	        
	    }
	   /**
	    * Emits waiter criteria, then one dataset per main article with its current, notification
	    * and standard quantities, then its tenders with a non-zero count. Rabatt items are not
	    * reported here, and balances are passed on without the zero mapping used in the sales
	    * report.
	    */
	   public List<Dataset> getReportDataQuantity(ApplicationContext appctx, Date dateFrom, Date dateUntil, Waiter waiter, Map<String, String> queryParams, Criteria documentcriteria)
		{
		   List<Dataset> datasets = new ArrayList<Dataset>();
		   
		   addWaiterCriteria(datasets, "report.article.waitercriteria", appctx,waiter);
			
			ArticleList article = new ArticleList();
			// The quantity query reads the live tables without any date filter.
			Map<Integer, MainandTendersList> articles = article.getDataQuantity(appctx,null,null,waiter);
			
			Map<Integer, MainandTendersList> sortedMap = sortByComparator(articles);
			
			for(MainandTendersList a : sortedMap.values()){
				ArticleList mainart = a.getMainArticle();
				Dataset quantityDataset = factory.createDatasetWithType("report.quantitycontrol.article");
				if (mainart == null) continue;
				quantityDataset.setArticleNumber(mainart.getArtNbr());
				quantityDataset.setArticleName(mainart.getName());
				quantityDataset.setArticleCount(mainart.getCount());
				quantityDataset.setArticleBalance(mainart.getBalance());
				quantityDataset.setArticleQuantityCurrent(mainart.getQuantitycurrent());
				quantityDataset.setArticleQuantityNotification(mainart.getQuantitynotification());
				quantityDataset.setArticleQuantityStandard(mainart.getQuantitystandard());
				datasets.add(quantityDataset);
				
				Map<Integer, ArticleList> tenders = a.getTenders();
				for(Map.Entry<Integer, ArticleList> t : tenders.entrySet()){
					ArticleList tender = t.getValue();
					if(tender.getCount() == 0){
						continue;
					}
					quantityDataset = factory.createDatasetWithType("report.quantitycontrol.tender");
					quantityDataset.setArticleNumber(tender.getArtNbr());
					quantityDataset.setArticleName(tender.getName());
					quantityDataset.setArticleCount(tender.getCount());
					quantityDataset.setArticleBalance(tender.getBalance());
					quantityDataset.setArticleQuantityCurrent(tender.getQuantitycurrent());
					quantityDataset.setArticleQuantityNotification(tender.getQuantitynotification());
					quantityDataset.setArticleQuantityStandard(tender.getQuantitystandard());
					datasets.add(quantityDataset);
				}
			}
			return datasets;
		}
}

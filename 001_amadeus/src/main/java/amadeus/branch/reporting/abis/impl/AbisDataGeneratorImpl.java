/*
 * Builds a child-organization revenue report from native SQL booking rows, nesting them as
 * organization, booking date, finance category and finance type, with converted sums at each
 * level. The singleton keeps a map of organizations by id that createlist loads for the context's
 * organization, and both report methods reload it when the context's organization id differs from
 * the one recorded. The report first gets an entry for each cached organization, or only the
 * requested one. It then walks the row list once with nested loops, each advancing while its
 * grouping key stays equal, so every group must arrive as a contiguous run. Category and type
 * balances include every row, while date, organization and overall sales sums take only rows of
 * finance category id 1.
 */
package amadeus.branch.reporting.abis.impl;

import amadeus.branch.reporting.abis.AbisDataGenerator;
import amadeus.branch.reporting.abis.ChildOrganizationReportData;
import amadeus.branch.reporting.abis.OrganizationJournalReportData;
import amadeus.common.ApplicationContext;
import amadeus.common.Organization;
import amadeus.tools.MathImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.hibernate.Query;

/**
 * Singleton that caches the organization map after first use; the map is filled from the context
 * passed on the first call and reused for later calls of the same organization; a context of
 * another organization loads it again.
 */
public final class AbisDataGeneratorImpl implements AbisDataGenerator
	{

	/**
	 * Finance category id whose balances feed the date, organization and overall sales sums; other
	 * categories reach only their own category and type totals.
	 */
	private static final int SALESCAT = 1;

	private static AbisDataGenerator instance = new AbisDataGeneratorImpl();
	
	/**
	 * Keyed by organization id and filled by createlist; null until the first report call.
	 */
	private Map<Integer, StructOrganization> listOrganizsations = null;

	/** Organization id of the context the map was loaded for. */
	private Object loadedOrganizationId = null;

	private AbisDataGeneratorImpl()
		{
		super();
		}

	public static AbisDataGenerator getInstance()
		{
		return instance;
		}

	@Override
	public ChildOrganizationReportData getChildOrganizationReport(
			ApplicationContext appctx, Date dateFrom, Date dateUntil)
		{
		// A null orgid keeps every cached organization in the report.
		return getChildOrganizationReport(appctx, dateFrom, dateUntil, null);
		}

	@Override
	public ChildOrganizationReportData getChildOrganizationReport(
			ApplicationContext appctx, Date dateFrom, Date dateUntil, Integer orgid)
		{
		// Loaded once per organization; after that, organizations added or changed later are not seen.
		if (listOrganizsations == null || !Objects.equals(loadedOrganizationId, appctx.getOrganizationId()))
			{
			createlist(appctx);
			}
		
		ChildOrganizationReportData result = new ChildOrganizationReportData();
		
		// Every cached organization (or only the one asked for) gets an entry up front, even one
		// with no booking rows.
		for (Map.Entry<Integer, StructOrganization> entry : listOrganizsations.entrySet())
			{
			StructOrganization orgData = entry.getValue();
			if (orgid == null || orgid == orgData.getId())
			result.addOrganizationReportData(orgData.getId(), orgData.getNummer(), orgData.getName());
			}
		
		
		// The flag picks the SQL variant: with both dates it binds from and until, otherwise a
		// single datum parameter.
		String sqlCommand = ReportOrganization.getSelcect(dateFrom != null && dateUntil != null);
		Query query = appctx.getPersistencySession().createNativeQuery(sqlCommand);
		
		if (dateFrom != null && dateUntil != null)
			{
			query.setParameter("from", dateFrom);
			query.setParameter("until", dateUntil);
			}
		else
			{
			// With one bound missing, the other is used as datum; for example, dateFrom null and
			// dateUntil set binds dateUntil. With neither, the current time is bound.
			Date datum = null;
			if (dateFrom == null && dateUntil == null)
				{
				datum = new Date();
				}
			else 
				if(dateFrom == null)
					{
					datum = dateUntil;
					}
				else
					{
					datum = dateFrom;
					}
			query.setParameter("datum", datum);
			}
		
		List<Object> resultlist = query.list();
		List<ReportOrganization> list = new ArrayList<ReportOrganization>();
		if (resultlist != null)
			{
			for (int i = 0; i < resultlist.size(); i++)
				{
				// Each native row comes back as an Object[] that ReportOrganization maps to typed
				// fields.
				Object[] line = (Object[]) resultlist.get(i);
				ReportOrganization rl = new ReportOrganization(line);
				list.add(rl);
				}
			}
		long completesum = 0;
		if (list.size() != 0)
			{
		
			// rows are grouped by organization, booking date, finance category and finance type
			for (int i = 0; i < list.size();)
				{
				// The outer loop has no increment: i moves only in the skip branch or in the
				// innermost loop, so each pass consumes one organization's consecutive rows.
				int organisationid = list.get(i).getOrganizationId();
				// Rows for organizations outside the cached map, or not the one asked for, are skipped
				// one at a time.
				if (listOrganizsations.containsKey(organisationid) == false || result.getOrganizationReportData(organisationid) == null)
					{
					i++;
					continue;
					}
				StructOrganization entryOrg = listOrganizsations.get(organisationid);
				ChildOrganizationReportData.OrganizationReportData data = result.getOrganizationReportData(entryOrg.getId());
				ChildOrganizationReportData.OrganizationReportData.DateReportData.FinanceCategoryReportData catDate = null;
				long organisationSum = 0;
				while (i < list.size() && list.get(i).getOrganizationId() == entryOrg.getId())
					{
					Date date = list.get(i).getBookingdate();
					ChildOrganizationReportData.OrganizationReportData.DateReportData datereport = data.addDateReportData(date);
					long sumdateUmsatz = 0;
					while (i < list.size() && list.get(i).getOrganizationId() == entryOrg.getId() 
							&& list.get(i).getBookingdate().equals(date))
						{
						// Groups are matched by category number, while the sales test further down
						// checks the category id.
						catDate = datereport.addFinanceCategoryReportData(list.get(i).getFinancecatId(), 
								list.get(i).getFinancecatnr(), list.get(i).getFincatname());
						
						long financCatUmsatz = 0;
						long fincacCatWithoutFactor = 0;
						while (i < list.size() && list.get(i).getOrganizationId() == entryOrg.getId() &&
								list.get(i).getBookingdate().equals(date) && 
								list.get(i).getFinancecatnr().intValue() == catDate.getFinanceCategoryNumber())
							{
							int financeTypeNr = list.get(i).getFinancetypenr();
							int financeTypeId = list.get(i).getFincancetypeId();
							String financeTypeName = list.get(i).getFincancetypeName();
							while (i < list.size() && 
									list.get(i).getOrganizationId() == entryOrg.getId() &&
									list.get(i).getBookingdate().equals(date) && 
									list.get(i).getFinancecatnr().intValue() == catDate.getFinanceCategoryNumber() &&
									list.get(i).getFinancetypenr().intValue() == financeTypeNr)
								{
								// The type amount starts at zero for each row, so every row adds
								// its own finance type entry; two rows with type 3 on one date
								// give two entries.
								long fintaceTypeUmsatz = 0;
								fintaceTypeUmsatz += list.get(i).getBalance();
								long sumwithoutfactor = list.get(i).getBalanceWithoutFactor();
								fincacCatWithoutFactor += list.get(i).getBalanceWithoutFactor();
								financCatUmsatz += list.get(i).getBalance();

								// Only sales-category rows add to the date, organization and
								// overall sums; the category totals above already took every row.
								if (list.get(i).getFinancecatId().intValue() == SALESCAT)
									{
									sumdateUmsatz += list.get(i).getBalance();
									completesum += list.get(i).getBalance();
									organisationSum += list.get(i).getBalance();
									}

								// Amounts are summed as long values and converted with
								// MathImpl.convertTwice only when stored in the report.
								double balance =  MathImpl.getInstance().convertTwice(appctx, fintaceTypeUmsatz);
								double balance2 =  MathImpl.getInstance().convertTwice(appctx, sumwithoutfactor);
								catDate.addFinanceTypeReportData(financeTypeId, financeTypeNr, financeTypeName, 
										balance, balance2);
								i++;
								}
							}
						// Set once the category's run of rows is consumed, so it holds the sum of
						// all its type rows.
						catDate.setCategoryBalance(MathImpl.getInstance().convertTwice(appctx, financCatUmsatz));
						catDate.setCategoryBalance2(MathImpl.getInstance().convertTwice(appctx, fincacCatWithoutFactor));
						}
					datereport.setSalesBalance( MathImpl.getInstance().convertTwice(appctx,sumdateUmsatz));
					}
				data.setBalance( MathImpl.getInstance().convertTwice(appctx, organisationSum));
				}
			}
		// With no rows, completesum stays 0 and the result still gets a converted zero total.
		result.setBalance( MathImpl.getInstance().convertTwice(appctx, completesum));
		return result;
		}
	
	/**
	 * Replaces the map rather than merging, selecting the organization whose id is appended from
	 * the context, and records that id for the reload check.
	 */
	private void createlist(ApplicationContext appctx)
		{
		String siteselect = "SELECT " + StructOrganization.getSelcect()
				+ " FROM `Organizations` WHERE organization_id = " + appctx.getOrganizationId();
		
		List<Object> resultlist = null;
		Query querysite = appctx.getPersistencySession().createNativeQuery(siteselect);
		resultlist = querysite.list();
		listOrganizsations = new HashMap<>();
		loadedOrganizationId = appctx.getOrganizationId();
		if (resultlist != null)
			{
			for (int i = 0; i < resultlist.size(); i++)
				{
				Object[] line = (Object[]) resultlist.get(i);
				StructOrganization orgsturct = new StructOrganization(line);
				listOrganizsations.put(orgsturct.getId(), orgsturct);
				}
			}
		// When the query finds nothing, the context's own organization becomes the single map
		// entry, so the map is never empty after loading.
		if (listOrganizsations.size() == 0)
			{
			Organization org1 = appctx.getOrganization();
			StructOrganization orgsturct = new StructOrganization(org1.getId(), org1.getNumber(), org1.getName());
			listOrganizsations.put(orgsturct.getId(), orgsturct);
			}
		}
	
	@Override
	public OrganizationJournalReportData getOrganizationJournalReport(ApplicationContext appctx, Date dateFrom,	Date dateUntil, 
			int orgid, Integer terminalId, Integer siteId, Integer personId, Integer masterPersonId, 
			Integer debitorId, Integer financeTypeId, Integer articleId,	Integer vatId)
		{
		if (listOrganizsations == null || !Objects.equals(loadedOrganizationId, appctx.getOrganizationId()))
			{
			createlist(appctx);
			}
		// An orgid missing from the cached map yields null.
		if (listOrganizsations.containsKey(orgid) == false)
			{
			return null;
			}
		OrganizationJournalReportData reportdata =	new OrganizationJournalReportData(listOrganizsations.get(orgid).getId(), 
				listOrganizsations.get(orgid).getNummer(), listOrganizsations.get(orgid).getName());
		
		String sqlCommand = ReportOrganizationJournal.getSelcect(dateFrom != null && dateUntil != null);
		Query query = appctx.getPersistencySession().createNativeQuery(sqlCommand);
			
				
		return null;
		}

	
	}

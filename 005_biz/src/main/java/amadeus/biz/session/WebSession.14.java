package amadeus.biz.session;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.FinanceCategory;
import amadeus.branch.FinanceCategoryType;
import amadeus.branch.FinanceType;
import amadeus.branch.FinancialServiceProvider;
import amadeus.branch.documents.VirtualDocument;
import amadeus.branch.documents.dao.VirtualDocumentDao;
import amadeus.branch.documents.types.DocumentType;
import amadeus.branch.impl.FinanceTypeImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.common.DomainObjectOverview;
import amadeus.common.impl.DomainObjectOverviewImpl;
import amadeus.tools.MathImpl;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {

	@Override
	public int isFinanceCategoryNumberAvailable(int fincatNumber) { // zentrale Überprüfung, ob Nummer verfügbar und sonst nächste verfügbare Nummer
		if (! isLoggedIn())
			return 0;
		
		int proposedNumber = fincatNumber;
		
		ApplicationContext appctx = getApplicationContext();
		FinanceCategory fincat = ((DataAccessObject<FinanceCategory>) ApplicationController.getInstance().getBusinessService(appctx, "FinanceCategoryDao")).readByNumber(appctx, fincatNumber);
		if (fincat != null || fincatNumber == 0) {
			proposedNumber = ((DataAccessObject<FinanceCategory>) ApplicationController.getInstance().getBusinessService(appctx, "FinanceCategoryDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber; // wenn Nummer nicht mehr verfügbar oder nicht korrekt angegeben wurde schlagen wir die nächst verfügbare vor
	}

	@Override
	public boolean isFinanceCategoryNameAvailable(String fincatName, int nbr) {
		if (! isLoggedIn())
			return false;
		
		ApplicationContext appctx = getApplicationContext();
		FinanceCategory fincat = ((DataAccessObject<FinanceCategory>) ApplicationController.getInstance().getBusinessService(appctx, "FinanceCategoryDao")).readByName(appctx, fincatName);
		closeApplicationContext(appctx);
		return (fincat == null || fincat.getNumber() == nbr);
	}
	
	/*
	 * Helferfunktionen
	 */

	private Map<String, Object> mapFinanceCategory(FinanceCategory fincat) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (fincat != null) {
			map.put("id", fincat.getId());
			map.put("number", String.valueOf(fincat.getNumber()));
			map.put("name", fincat.getName());
			map.put("description", fincat.getDescription());
			map.put("active", fincat.isActive() ? "true" : "false");
			if (fincat.getImage() != null) {
				map.put("image", fincat.getImage());
			}
			map.put("cattype", fincat.getType().name());
			map.put("numberreadonly", fincat.hasFixedNumber() ? "true" : "false");
			map.put("exclude", "false");
		}
		return map;
	}

	@Override
	public Map<String, Object> makeNewFinanceCategory() {
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(this.isFinanceCategoryNumberAvailable(0)));
		response.put("active", "true");
		return response;
	}

	@Override
	public Map<String, Object> saveFinanceCategory(Map<String, Object> fincat) {
		Map<String, Object> response = null;
		int oldnbr = fincat.get("oldnbr") != null ? Integer.valueOf((String) fincat.get("oldnbr")) : -1;
		
		ApplicationContext appctx = getApplicationContext();
		try {
			FinanceCategory mc;
			if (oldnbr == -1) {
				mc = ((DataAccessObject<FinanceCategory>) ApplicationController.getInstance().getBusinessService(appctx, "FinanceCategoryDao")).newInstance(appctx);
			} else {
				mc = ((DataAccessObject<FinanceCategory>) ApplicationController.getInstance().getBusinessService(appctx, "FinanceCategoryDao")).readByNumber(appctx, oldnbr);
			}
			if (mc != null) {
				int nbr;
				try {
					nbr = Integer.valueOf((String) fincat.get("number"));
				} catch (NumberFormatException exc) {
					nbr = 0;
				}
				mc.setNumber(nbr);
				mc.setName((String) fincat.get("name"));
				mc.setDescription((String) fincat.get("description"));
				if (fincat.get("image") != null) {
					if ("-1".equals(fincat.get("image"))) {
						mc.setImage(null);
					} else {
						mc.setImage((String) fincat.get("image"));
					}
				}
				mc.setActive("true".equals(fincat.get("active")));
				try {
					FinanceCategoryType type = FinanceCategoryType.NONCASH;
					type = FinanceCategoryType.valueOf((String) fincat.get("cattype"));
					mc.setType(type);
				} catch (Exception exc) {
					exc.printStackTrace();
				}

				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject<FinanceCategory>) ApplicationController.getInstance().getBusinessService(appctx, "FinanceCategoryDao")).save(appctx, mc);
				response = mapFinanceCategory(mc);
				appctx.getPersistencySession().commitTransaction();
			}
		} finally {
			closeApplicationContext(appctx);
		}
		return response;
	}

	@Override
	public boolean deleteFinanceCategory(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			FinanceCategory fincat = ((DataAccessObject<FinanceCategory>) ApplicationController.getInstance().getBusinessService(appctx, "FinanceCategoryDao")).readByNumber(appctx, nbr);
			if (fincat == null) { // already deleted
				return true;
			}
			List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT financetypes.id FROM FinanceTypes financetypes WHERE (financetypes.organization_id = :orgId) AND (financetypes.category_id = :mcId)").setParameter("mcId", fincat.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
			if (! matches.isEmpty()) {
				return false;
			}
			if (fincat.getId() != 0) {
				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject<FinanceCategory>) ApplicationController.getInstance().getBusinessService(appctx, "FinanceCategoryDao")).delete(appctx, fincat);
				appctx.getPersistencySession().commitTransaction();
			}
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}

	/*
	 * Fintype
	 */
	@Override
	public Map<String, Object> getFinanceType(int nbr) {
		if (! isLoggedIn())
			return null;
		
		ApplicationContext appctx = getApplicationContext();
		FinanceType fintype = ((DataAccessObject<FinanceType>) ApplicationController.getInstance().getBusinessService(appctx, "FinanceTypeDao")).readByNumber(appctx, nbr);
		Map<String, Object> map = mapFinanceType(appctx, fintype);
		closeApplicationContext(appctx);
		return map;
	}

	@Override
	public List<Map<String, Object>> getFinanceTypes(int parent) {
		if (! isLoggedIn())
			return null;
		
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		FinanceType[] financetypes = ((DataAccessObject<FinanceType>) ApplicationController.getInstance().getBusinessService(appctx, "FinanceTypeDao")).readAll(appctx, null);
		
		for (FinanceType financetype : financetypes) {
			if ((parent == 0) || (financetype.getCategory().getNumber() == parent)) {
				list.add(mapFinanceType(appctx, financetype));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		
		return list;
	}

	@Override
	public List<Map<String, Object>> getFinanceTypes(String q, int parent) {
		if (! isLoggedIn())
			return null;
		
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Integer> matches;
		if (parent == 0) {
			matches = appctx.getPersistencySession().createNativeQuery("SELECT financetypes.id FROM FinanceTypes financetypes INNER JOIN FinanceCategories financecategories"
					+ " ON (financetypes.organization_id = financecategories.organization_id)"
					+ " AND (financetypes.category_id = financecategories.id)"
					+ " WHERE ((LOWER(financetypes.name) LIKE LOWER(:query)) OR (LOWER(financecategories.name) LIKE LOWER(:query)))"
					+ " AND financetypes.organization_id=:orgId").setParameter("query", q).setParameter("orgId", appctx.getOrganizationId()).list();
		} else {
			 matches = appctx.getPersistencySession().createNativeQuery("SELECT financetypes.id FROM FinanceTypes INNER JOIN FinanceCategories financecategories"
					 + " ON (financetypes.organization_id = financecategories.organization_id)"
					 + " AND (financetypes.category_id = financecategories.id)"
					 + " WHERE ((LOWER(financetypes.name) LIKE LOWER(:query)) OR (LOWER(financecategories.name) LIKE LOWER(:query)))"
					 + " AND financetypes.organization_id=:orgId"
					 + " AND financecategories.number=:parent").setParameter("query", q).setParameter("orgId", appctx.getOrganizationId()).setParameter("parent", parent).list();
		}
		FinanceType[] fintypes = ((DataAccessObject<FinanceType>) ApplicationController.getInstance().getBusinessService(appctx, "FinanceTypeDao")).readAll(appctx, null);
		for (FinanceType fintype : fintypes) {
			if (matches.contains(fintype.getId())) {
				list.add(mapFinanceType(appctx, fintype));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public int isFinanceTypeNumberAvailable(int fintypeNumber) { // zentrale Überprüfung, ob Nummer verfügbar und sonst nächste verfügbare Nummer
		if (! isLoggedIn())
			return 0;
		
		int proposedNumber = fintypeNumber;
		
		ApplicationContext appctx = getApplicationContext();
		FinanceType fintype = ((DataAccessObject<FinanceType>) ApplicationController.getInstance().getBusinessService(appctx, "FinanceTypeDao")).readByNumber(appctx, fintypeNumber);
		if (fintype != null || fintypeNumber == 0) {
			List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray("SELECT MAX(number) + 1 FROM FinanceTypes WHERE organization_id = " + appctx.getOrganizationId() + ";");				
			if (result.isEmpty())
				proposedNumber = 41;
			else {
				proposedNumber = ((Long)result.get(0).get(0)).intValue();
				if (proposedNumber < 41) {
					proposedNumber = 41;
				}
			}
		}
		closeApplicationContext(appctx);
		return proposedNumber; // wenn Nummer nicht mehr verfügbar oder nicht korrekt angegeben wurde schlagen wir die nächst verfügbare vor
	}

	@Override
	public boolean isFinanceTypeNameAvailable(String fintypeName, int nbr) {
		if (! isLoggedIn())
			return false;
		
		ApplicationContext appctx = getApplicationContext();
		FinanceType fintype = ((DataAccessObject<FinanceType>) ApplicationController.getInstance().getBusinessService(appctx, "FinanceTypeDao")).readByName(appctx, fintypeName);
		closeApplicationContext(appctx);
		return (fintype == null || fintype.getNumber() == nbr);
	}


	/*
	 * Helferfunktionen
	 */

	private Map<String, Object> mapFinanceType(ApplicationContext appctx, FinanceType fintype) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (fintype != null) {
			map.put("number", String.valueOf(fintype.getNumber()));
			map.put("name", fintype.getName());
			map.put("description", fintype.getDescription());
			map.put("active", fintype.isActive() ? "true" : "false");
			if (fintype.getImage() != null) {
				map.put("image", fintype.getImage());
			}
			map.put("financecategory.number", String.valueOf(fintype.getCategory().getNumber()));
			map.put("financecategory.name", fintype.getCategory().getName());
			map.put("financecategory.type", fintype.getCategory().getType().name());

			map.put("clearing.factor", String.valueOf(fintype.getClearingFactor()));
			map.put("clearing.absolute", formatDouble(MathImpl.getInstance().convert(appctx, fintype.getClearingAbsolute())));
			map.put("clearing.relative", formatDouble(MathImpl.getInstance().convert(appctx, fintype.getClearingRelative())));

			map.put("sortnumber", String.valueOf(fintype.getSortNumber()));

			map.put("description1", fintype.getDescription1());
			map.put("description2", fintype.getDescription2());
			map.put("description3", fintype.getDescription3());
			map.put("description4", fintype.getDescription4());
			map.put("description5", fintype.getDescription5());
			map.put("minimumsales", formatDouble(MathImpl.getInstance().convert(appctx, fintype.getMinimumSales())));
			map.put("paydrawback", fintype.canPayDrawback() ? "true" : "false");
			map.put("openamountallowed", fintype.isOpenAmountAllowed() ? "true" : "false");
			map.put("negativebalanceallowed", fintype.isNegativeBalanceAllowed() ? "true" : "false");
			map.put("mixedfinanceallowed", fintype.isMixedFinanceAllowed() ? "true" : "false");
			map.put("bookafterfinanceallowed", fintype.isBookAfterFinanceAllowed() ? "true" : "false");
			map.put("addinforequired", fintype.isAdditionalInfoRequired() ? "true" : "false");
			map.put("provisionable", fintype.isProvisionAble() ? "true" : "false");
			map.put("numberreadonly", fintype.hasFixedNumber() ? "true" : "false");
			
			
			DomainObjectOverview providers = new DomainObjectOverviewImpl();
			for (FinancialServiceProvider m : fintype.getFinancialserviceProviders()) {
				providers.add(new DomainObjectOverview.Entry(m.getId(), m.getNumber(), m.getName()));
			}
			map.put("financialserviceproviders", providers);
			if (fintype.getDefaultDocument() != null) {
				map.put("defaultdoc.number", String.valueOf(fintype.getDefaultDocument().getNumber()));
				map.put("defaultdoc.name", fintype.getDefaultDocument().getName());
			}
			map.put("code", StringUtils.trimToEmpty(fintype.getCode()));
			
			map.put("iscaptive", fintype.getCategory().getType() == FinanceCategoryType.CAPTIVE_SUPPLY ? "true" : "false");
			
			VirtualDocument bills[] = fintype.getSelectionBill(appctx);
			if (bills != null) {
				map.put("billdocs", bills);
			}
		}
		return map;
	}

	@Override
	public Map<String, Object> makeNewFinanceType() {
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(this.isFinanceTypeNumberAvailable(0)));
		response.put("active", "true");
		response.put("clearing.factor", "1");
		response.put("clearing.absolute", "0,00");
		response.put("clearing.relative", "100,00");
		return response;
	}

	@Override
	public Map<String, Object> saveFinanceType(Map<String, Object> fintype) {
		Map<String, Object> response = null;
		int oldnbr = fintype.get("oldnbr") != null ? Integer.valueOf((String) fintype.get("oldnbr")) : -1;
		
		ApplicationContext appctx = getApplicationContext();
		try {
			FinanceType ft;
			if (oldnbr == -1) {
				ft = ((DataAccessObject<FinanceType>) ApplicationController.getInstance().getBusinessService(appctx, "FinanceTypeDao")).newInstance(appctx);
			} else {
				ft = ((DataAccessObject<FinanceType>) ApplicationController.getInstance().getBusinessService(appctx, "FinanceTypeDao")).readByNumber(appctx, oldnbr);
			}
			if (ft != null) {
				int nbr;
				try {
					nbr = Integer.valueOf((String) fintype.get("number"));
				} catch (NumberFormatException exc) {
					nbr = 0;
				}
				ft.setNumber(nbr);
				ft.setName((String) fintype.get("name"));
				ft.setDescription((String) fintype.get("description"));
				if (fintype.get("image") != null) {
					if ("-1".equals(fintype.get("image"))) {
						ft.setImage(null);
					} else {
						ft.setImage((String) fintype.get("image"));
					}
				}
				ft.setActive("true".equals(fintype.get("active")));
				try {
					FinanceCategory gcat = ((DataAccessObject<FinanceCategory>) ApplicationController.getInstance().getBusinessService(appctx, "FinanceCategoryDao")).readByNumber(appctx, Integer.valueOf((String) fintype.get("financecategory")));
					((FinanceTypeImpl) ft).setCategory(gcat);
				} catch (NumberFormatException exc) {
					exc.printStackTrace();
					return response;
				} catch (NullPointerException exc) {
					return response;
				}
				
				try {
					VirtualDocument vdoc = ((DataAccessObject<VirtualDocument>) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao")).readByNumber(appctx, Integer.valueOf((String) fintype.get("defaultdoc")));
					if (vdoc != null && vdoc.getId() != 0 && vdoc.getDocumentType() == DocumentType.BILL) {
						((FinanceTypeImpl) ft).setDefaultDocument(vdoc);
					} else {
						((FinanceTypeImpl) ft).setDefaultDocument(null);
					}
				} catch (NumberFormatException exc) {
					((FinanceTypeImpl) ft).setDefaultDocument(null);
				} catch (NullPointerException exc) {
					return response;
				}
				
				ft.setClearingFactor((Integer) fintype.get("clearing.factor"));
				ft.setClearingRelative(MathImpl.getInstance().convert(appctx, parseDouble((String) fintype.get("clearing.relative"))));
				ft.setClearingAbsolute(MathImpl.getInstance().convert(appctx, parseDouble((String) fintype.get("clearing.absolute"))));
				int sortnbr;
				try {
					sortnbr = Integer.valueOf((String) fintype.get("sortnumber"));
				} catch (NumberFormatException exc) {
					sortnbr = 0;
				}
				ft.setSortNumber(sortnbr);
				ft.setDescription1((String) fintype.get("description1"));
				ft.setDescription2((String) fintype.get("description2"));
				ft.setDescription3((String) fintype.get("description3"));
				ft.setDescription4((String) fintype.get("description4"));
				ft.setDescription5((String) fintype.get("description5"));
				ft.setMinimumSales(MathImpl.getInstance().convert(appctx, parseDouble((String) fintype.get("minimumsales"))));
				ft.setPayDrawback("true".equals(fintype.get("paydrawback")));
				ft.setOpenAmountAllowed("true".equals(fintype.get("openamountallowed")));
				ft.setNegativeBalanceAllowed("true".equals(fintype.get("negativebalanceallowed")));
				ft.setMixedFinanceAllowed("true".equals(fintype.get("mixedfinanceallowed")));
				ft.setBookAfterFinanceAllowed("true".equals(fintype.get("bookafterfinanceallowed")));
				ft.setAdditionalInfoRequired("true".equals(fintype.get("addinforequired")));
				ft.setProvisionAble("true".equals(fintype.get("provisionable")));
				ft.setCode(StringUtils.trimToNull((String) fintype.get("code")));

				// financeserviceproviders
				ft.getFinancialserviceProviders().clear();
				if (fintype.get("providerlist") != null && ! ((String) fintype.get("providerlist")).isEmpty()) {
					String providerlist[] = ((String) fintype.get("providerlist")).split(",");
					for (String m : providerlist) {
						int mnr;
						try {
							mnr = Integer.valueOf(StringUtils.trimToEmpty(m));
						} catch (NumberFormatException exc) {
							mnr = -1;
						}
						if (mnr != -1) {
							FinancialServiceProvider mc = ((DataAccessObject<FinancialServiceProvider>) ApplicationController.getInstance().getBusinessService(appctx, "FinancialServiceProviderDao")).readByNumber(appctx, mnr);
							if (mc != null) {
								ft.getFinancialserviceProviders().add(mc);
							}
						}
					}
				}

				// Define the bills for selections
				List<VirtualDocument> vds = new ArrayList<VirtualDocument>();
				if (fintype.get("billlist") != null && ! ((String) fintype.get("billlist")).isEmpty()) {
					String billlist[] = ((String) fintype.get("billlist")).split(",");
					for (String m : billlist) {
						int mnr;
						try {
							mnr = Integer.valueOf(StringUtils.trimToEmpty(m));
						} catch (NumberFormatException exc) {
							mnr = -1;
						}
						if (mnr != -1) {
							VirtualDocument vdoc = VirtualDocumentDao.getInstance().readByNumber(appctx, mnr);
							if (vdoc != null) {
								vds.add(vdoc);
							}
						}
					}
				}
				ft.setSelectionBill(vds.toArray(new VirtualDocument[vds.size()])); 

				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject<FinanceType>) ApplicationController.getInstance().getBusinessService(appctx, "FinanceTypeDao")).save(appctx, ft);
				response = mapFinanceType(appctx, ft);
				appctx.getPersistencySession().commitTransaction();
			}

		} finally {
			closeApplicationContext(appctx);
		}
		return response;
	}
}

package amadeus.biz.replication.impl;

import amadeus.biz.interpreter.impl.finance.voucher.impl.VoucherLocalSPImpl;
import amadeus.biz.replication.FullReplicationManager;
import amadeus.branch.Debitor;
import amadeus.branch.FinancialServiceProvider;
import amadeus.branch.FinancialServiceProviderType;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.dao.SalesArticleDao;
import amadeus.branch.dao.DebitorDao;
import amadeus.branch.dao.FinancialServiceProviderDao;
import amadeus.branch.dao.VoucherLocalDao;
import amadeus.branch.voucher.VoucherType;
import amadeus.branch.voucher.impl.VoucherLocalImpl;
import amadeus.common.ApplicationContext;
import amadeus.crm.definitions.Country;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public final class FullReplicationManagerImpl implements FullReplicationManager {

	@Override
	public List<String> setVouchers(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		List<List<Object>> object = objects.get("vouchers");
		return setVouchers(appctx, object);
	}


	private List<String> setVouchers(ApplicationContext appctx, List<List<Object>> items) {

		// get the indices
		short idxnumber = 0;
		short idxnewnumber = 1;
		short idxcode = 2;
		short idxactive = 3;
		short idxtype = 4;
		short idxtransbalance = 5;
		short idxstartbalance = 6;
		short idxnegativebalance = 7;
		short idxqrcode = 8;
		short idxdebitor = 9;
		short idxserviceprovider = 10;
		short idxarticles = 11;

		List<String> response = new ArrayList<String>();
		if (items == null) return response;

		for (List<Object> item : items) {

			String code = getString(item.get(idxcode));
			Integer number = getInt(item.get(idxnumber));
			Integer newNumber = getInt(item.get(idxnewnumber));
			boolean isActive = ("Y".equalsIgnoreCase(String.valueOf(item.get(idxactive))));
			VoucherType vtype = VoucherType.valueOf(getString(item.get(idxtype)));

			//translate money amounts into the system format:
			long startbalance = getDoubleConverted(appctx, item.get(idxstartbalance));
			long negativebalance = getDoubleConverted(appctx, item.get(idxnegativebalance));
			List<Integer> articles = (List<Integer> ) item.get(idxarticles);


			Integer voucherNumber = null;



			if (vtype == VoucherType.ARTICLE && (articles == null || articles.size() == 0)) {
				response.add("Voucher \"" + code + ") failed: Aricles are missing fo ArticleVoucher ");
				continue;
			}

			//check debitor
			int debitornumber = item.get(idxdebitor) == null ? 0 : getInt(item.get(idxdebitor));
			Debitor debitor = null;
			if (debitornumber != 0) {
				debitor = (Debitor) DebitorDao.getInstance().readByNumber(appctx, debitornumber);
				if (debitor == null) {
					response.add("Voucher \"" + code + ") failed: Debitor with number " + debitornumber + " unknown");
					continue;
				}
			}

			//check if FinancialServiceProvider exists and is a LocalVoucherServiceProvider
			if (item.get(idxserviceprovider) == null) {
				response.add("Voucher \"" + code + ") failed: Please set a FinancialServiceProvider.");
				continue;
			}
			Integer numbersp = getInt(item.get(idxserviceprovider));
			if (numbersp == 0) {
				response.add("Voucher \"" + code + ") failed: Please set a FinancialServiceProvider.");
				continue;
			}


			try {
				List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id, number FROM VouchersLocal WHERE name = '" + StringEscapeUtils.escapeSql(code) + "' AND organization_id = " + appctx.getOrganizationId() + ";");
				boolean isInsert = idList.isEmpty();
				Integer id = isInsert ? null : (Integer) idList.get(0).get(0);

				//0 is reserved for system use
				if (isInsert && number != null && number == 0) {
					response.add("Voucher \"" + code + ") failed: Number 0 is reserved for system use.");
					continue;
				}


				if (numbersp == null) {
					response.add("Voucher \"" + code + ") failed: No ServiceProvider was set.");
					continue;
				}
				FinancialServiceProvider fsp = (FinancialServiceProvider) FinancialServiceProviderDao.getInstance().readByNumber(appctx, numbersp);
				if (fsp == null) {
					response.add("Voucher \"" + code + ") failed: No ServiceProvider with number " + numbersp + " was found ");
					continue;
				}

				if (fsp.getType() != FinancialServiceProviderType.VOUCHERLOCAL) {
					response.add("Voucher \"" + code + ") failed:  ServiceProviderType must be VOUCHERLOCAL");
					continue;
				}

				if (newNumber != null) {
					List<List<Object>> idList2 = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM VouchersLocal WHERE number = " + newNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
					if (!idList2.isEmpty()) {
						response.add("Voucher " + number + ": new number " + newNumber + " is not available.");
						continue;
					}
					//0 is reserved for system use
					if (newNumber == 0) {
						response.add("Voucher \"" + code + ") failed: New number 0 is reserved for system use.");
						continue;
					}
				}

				//if final number is not provided get an autmatically generated one
				voucherNumber = (number != null) ? number : getNextVoucherNumber(appctx);

				if (isInsert) { //insert
					//final check, the code must not already exist
					List<List<Object>> idlist = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM VouchersLocal WHERE name = '" + StringEscapeUtils.escapeSql(code) + "' AND organization_id = " + appctx.getOrganizationId() + ";");
					if (!idlist.isEmpty()) {
						response.add("Voucher \"" + code + ") failed: Code already exist.");
						continue;
					}
					//the number must not already exist either
					idlist = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM VouchersLocal WHERE number = " + voucherNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
					if (!idlist.isEmpty()) {
						response.add("Voucher \"" + voucherNumber + ") failed: Number already exist.");
						continue;
					}

					//check all the article for article vouchers
					List<SalesArticle> listsa = new ArrayList<SalesArticle>();
					if (vtype == VoucherType.ARTICLE) {
						startbalance = 0;
						negativebalance = 0;
						for (int artnr : articles) {
							SalesArticle sa = (SalesArticle) SalesArticleDao.getInstance().readByNumber(appctx,artnr);
							if (sa == null) {
								response.add("Voucher \"" + voucherNumber + ") failed: Article " + artnr + " no found.");
								continue;
							}else if (!sa.isActive() || sa.isLocked()) {
								response.add("Voucher \"" + voucherNumber + ") failed: Article " + sa.getName() + " is locked or inactive.");
							} else {
								listsa.add(sa);
							}
						}
					}

					//then we prepare everythingfor new object
					VoucherLocalImpl voucher = (VoucherLocalImpl) VoucherLocalDao.getInstance().newInstance(appctx);
					voucher.setActive(isActive);
					voucher.setFinancialServiceProvider(fsp);
					voucher.setName(code);
					voucher.setNumber(voucherNumber);
					voucher.setVoucherType(vtype);
					voucher.setStart_amount(startbalance);
					voucher.setNegative_amount(negativebalance);
					voucher.setDebitor(debitor);
					for (SalesArticle s : listsa) {
						voucher.addArticles(s);
					}

					voucher = (VoucherLocalImpl) VoucherLocalSPImpl.getInstance().createNewVoucherFromReplication(appctx, fsp, voucher);


				} else { //update
					String sql = "Update VouchersLocal set is_active = " + (isActive? "'Y'" : "'N'") + " WHERE VouchersLocal.number = " + voucherNumber +  " and organization_id = " + appctx.getOrganizationId();
					appctx.getPersistencySession().createNativeQuery(sql).executeUpdate();
				}
			} catch (Exception exc) {

				exc.printStackTrace();
				response.add("Voucher \"" + (voucherNumber == null ? "" : "number: " + voucherNumber) + " " + code + " failed: " + (exc.getCause() == null ? exc.getMessage() : exc.getCause().getMessage()));

			}
		}
		return response;
	}


	@Override
	public List<String> setDebitors(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {

		List<String> response = new ArrayList<String>();

		List<List<Object>> items = objects.get("debitors");
		if (items == null) return response;

		int idxnumber = 0;
		int idxnewnumber = 1;
		int idxname = 2;
		int idxactive = 3;
		int idxfirstname = 4;
		int idxmiddlename = 5;
		int idxlastname = 6;
		int idxstreet = 7;
		int idxstreetnumber = 8;
		int idxstreet2 = 9;
		int idxstreet3 = 10;
		int idxzipcode = 11;
		int idxcity = 12;
		int idxstate = 13;
		int idxcountry = 14;
		int idxemail = 15;
		int idxtelephone = 16;
		int idxmobile = 17;
		int idxfax = 18;
		int idxvoucher = 19;
		int idxvoucherstart = 19;
		int idxsourcesystem = 21;
		int idxsourceid = 22;
		int idxdescription = 23;

		int[] idxMap = null;

		for (List<Object> item : items) {

			// the first row only sets up the index map
			if (idxMap == null) {
				idxMap = new int[] {idxnumber, idxnewnumber, idxname, idxactive, idxfirstname, idxmiddlename,
						idxlastname, idxstreet, idxstreetnumber, idxstreet2, idxstreet3, idxzipcode,
						idxcity, idxstate, idxcountry, idxemail, idxtelephone, idxmobile, idxfax,idxvoucher,
						idxvoucherstart + 1, idxsourcesystem, idxsourceid, idxdescription};
			} else {
				try {
					String name = getString(item.get(idxMap[idxname]));
					Integer number = getInt(item.get(idxMap[idxnumber]));

					List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id, natperson_id, postaladdress_id, source_system FROM Debitors WHERE number = " + number + " AND organization_id = " + appctx.getOrganizationId() + ";");
					boolean isInsert = idList.isEmpty();
					Integer id = isInsert ? null : (Integer) idList.get(0).get(0);

					//0 is reserved for system use
					if (isInsert && number == 0) {
						response.add("Debitor \"" + name + ") failed: Number 0 is reserved for system use.");
						continue;
					}

					Integer newNumber = getInt(item.get(idxMap[idxnewnumber]));

					if (newNumber != null) {
						List<List<Object>> idList2 = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Debitors WHERE number = " + newNumber + " AND organization_id = " + appctx.getOrganizationId() + ";");
						if (!idList2.isEmpty()) {
							response.add("Debitor " + number + ": new number " + newNumber + " is not available.");
							continue;
						}
						//0 is reserved for system use
						if (newNumber == 0) {
							response.add("Debitor \"" + name + ") failed: New number 0 is reserved for system use.");
							continue;
						}
					}

					boolean isActive = ("Y".equalsIgnoreCase(String.valueOf(item.get(idxMap[idxactive]))));
					String firstname = getString(item.get(idxMap[idxfirstname]));
					String middlename = getString(item.get(idxMap[idxmiddlename]));
					String lastname = getString(item.get(idxMap[idxlastname]));
					String street = getString(item.get(idxMap[idxstreet]));
					String streetnumber = getString(item.get(idxMap[idxstreetnumber]));
					String street2 = getString(item.get(idxMap[idxstreet2]));
					String street3 = getString(item.get(idxMap[idxstreet3]));
					String zipcode = getString(item.get(idxMap[idxzipcode]));
					String city = getString(item.get(idxMap[idxcity]));
					String state = getString(item.get(idxMap[idxstate]));
					String country = getString(item.get(idxMap[idxcountry]));
					try {
						country = Country.valueOf(StringUtils.trimToEmpty(StringUtils.replaceChars(country, " ", "_")).toUpperCase()).name();
					} catch (Exception exc) {
						country = Country.GERMANY.name();
					}
					String email = getString(item.get(idxMap[idxemail]));
					String telephone = getString(item.get(idxMap[idxtelephone]));
					String mobile = getString(item.get(idxMap[idxmobile]));
					String fax = getString(item.get(idxMap[idxfax]));

					String sourceSystem = null;
					String sourceId = null;
					if (item.size() == 23) {
						sourceSystem = getString(item.get(idxMap[idxsourcesystem]));
						sourceId = getString(item.get(idxMap[idxsourceid]));
					}

					String description = null;
					if (item.size() == 24) {
						description = getString(item.get(idxMap[idxdescription]));
					}


					if (id != null && id == 0) {
						response.add("Debitor \"" + name + ") failed: Object (id=0) is reserved for system use.");
						continue;
					}

					if (isInsert) { //insert
						Integer natpersNumber = getNextNaturalPersonNumber(appctx);
						String assembledNatPersName = getAssembledNaturalPersonName(appctx, (StringUtils.trimToNull(firstname) == null ? "" : (firstname + " ")) + (StringUtils.trimToNull(middlename) == null ? "" : (middlename + " ")) + lastname, natpersNumber);
						Integer npId = appctx.getPersistencySession().executeJdbcInsert(
								"INSERT INTO NaturalPersons (organization_id, number, name, is_active, first_name, middle_name, last_name) "
								+ "VALUES (" + appctx.getOrganizationId() + ", " + natpersNumber + ", '" + StringEscapeUtils.escapeSql(assembledNatPersName) + "', '" + (isActive ? "Y" : "N") + "', "
								+ makeSqlString(firstname) + ", " + makeSqlString(middlename) + ", '" + StringEscapeUtils.escapeSql(lastname) + "');"
								).intValue();

						Integer postaddrNumber = getNextPostalAddressNumber(appctx);
						String assembledPostAddrName = getAssembledPostalAddressName(appctx, (StringUtils.trimToNull(firstname) == null ? "" : (firstname + " ")) + (StringUtils.trimToNull(middlename) == null ? "" : (middlename + " ")) + lastname, natpersNumber);
						Integer paId = appctx.getPersistencySession().executeJdbcInsert(
								"INSERT INTO PostalAddresses (organization_id, number, name, is_active, street, streetnumber, street2, "
								+ "street3, zipcode,city, state, country, email, telephone, mobile, fax) "
								+ "VALUES (" + appctx.getOrganizationId() + ", " + postaddrNumber + ", '" + StringEscapeUtils.escapeSql(assembledPostAddrName) + "', '" + (isActive ? "Y" : "N") + "', "
								+            makeSqlString(street) + ", " + makeSqlString(streetnumber) + ", " + makeSqlString(street2) + ", "
								+            makeSqlString(street3) + ", " + makeSqlString(zipcode) + ", " + makeSqlString(city) + ", "
								+            makeSqlString(state) + ", " + makeSqlString(country) + ", " + makeSqlString(email) + ", "
								+            makeSqlString(telephone) + ", " + makeSqlString(mobile) + ", " + makeSqlString(fax) + ");"
								).intValue();
						Integer debitorNumber = (number != null) ? number : getNextDebitorNumber(appctx);
						Integer debId = appctx.getPersistencySession().executeJdbcInsert(
								"INSERT INTO Debitors (organization_id, number, name, is_active, natperson_id, postaladdress_id, description,"
								+ "source_system, source_id) VALUES (" + appctx.getOrganizationId() + ", " + debitorNumber + ", '" + StringEscapeUtils.escapeSql(name) + "', '" + (isActive ? "Y" : "N") + "', " + npId + ", " + paId + ", " + makeSqlString(description) + ", " + makeSqlString(sourceSystem) + ", " + makeSqlString(sourceId) + ");"
								).intValue();
					} else { //update
						String source = (String) idList.get(0).get(3);
						if (StringUtils.trimToNull(source) == null) { //only debitors without a source system are updated
							Integer npId = (Integer) idList.get(0).get(1);
							appctx.getPersistencySession().executeJdbcCommand("UPDATE NaturalPersons SET is_active = '" + (isActive ? "Y" : "N") + "', first_name = " + makeSqlString(firstname) + ", middle_name = " + makeSqlString(middlename) + ", last_name = " + makeSqlString(lastname) + " WHERE organization_id = " + appctx.getOrganizationId() + " AND id = " + npId + ";");
							Integer paId = (Integer) idList.get(0).get(2);
							appctx.getPersistencySession().executeJdbcCommand("UPDATE PostalAddresses SET is_active = '" + (isActive ? "Y" : "N") + "', street = " + makeSqlString(street) + ", streetnumber = " + makeSqlString(streetnumber) + ", street2 = " + makeSqlString(street2) + ", street3 = " + makeSqlString(street3) + ", zipcode = " + makeSqlString(zipcode) + ", city = " + makeSqlString(city) + ", email = " + makeSqlString(email) + ", telephone = " + makeSqlString(telephone) + ", mobile = " + makeSqlString(mobile) + ", fax = " + makeSqlString(fax) + ", state = " + makeSqlString(state) + ", country = " + makeSqlString(country) + " WHERE organization_id = " + appctx.getOrganizationId() + " AND id = " + paId + ";");
							Integer debId = (Integer) idList.get(0).get(0);
							appctx.getPersistencySession().executeJdbcCommand("UPDATE Debitors SET number = " + (newNumber != null ? newNumber : number) + ", name = " + makeSqlString(name) + ", description = " + makeSqlString(description) + ", is_active = '" + (isActive ? "Y" : "N") + "' WHERE organization_id = " + appctx.getOrganizationId() + " AND id = " + debId + ";");
						} else {
							response.add("Debitor \"" + name + ") failed: Debitor is under control from " + source);
						}
					}

					// Set all the vouchers of this debitor.
					List<List<Object>> voucher = (List<List<Object>>) item.get(idxvoucher);
					response.addAll(setVouchers(appctx, voucher));

				} catch (Exception exc) {
					exc.printStackTrace();
					response.add("Debitor \"" + item.get(idxMap[idxname]) + " failed: " + (exc.getCause() == null ? exc.getMessage() : exc.getCause().getMessage()));
				}
			}
		}
		return response;
	}


	private Integer nextNaturalPersonNumber = null;

	private Integer getNextNaturalPersonNumber(ApplicationContext appctx) {
		try {
			if(nextNaturalPersonNumber == null) {
				List<List<Object>> nbrs = appctx.getPersistencySession().executeJdbcQueryArray("SELECT MAX(number) + 1 FROM NaturalPersons " + "WHERE organization_id = " + appctx.getOrganizationId() + ";");
				if(nbrs.isEmpty()) {
					nextNaturalPersonNumber = 1;
				} else {
					nextNaturalPersonNumber = ((Long) nbrs.get(0).get(0)).intValue();
				}
			} else {
				nextNaturalPersonNumber++;
			}
		} catch (Exception exc) {
			return 1;
		}
		return nextNaturalPersonNumber;
	}

	private String getAssembledNaturalPersonName(ApplicationContext appctx, String basename, Integer number) {
		String n = basename + " #" + number;
		int ctr = 1;
		while(!appctx.getPersistencySession().executeJdbcQueryArray("SElECT id FROM NaturalPersons " + "WHERE organization_id = " + appctx.getOrganizationId() + " AND name = '" + StringEscapeUtils.escapeSql(n) + "';").isEmpty()) {
			n = basename + " #" + number + " (" + (ctr++) + ")";
		}
		return n;
	}


	private Integer nextPostalAddressNumber = null;

	private Integer getNextPostalAddressNumber(ApplicationContext appctx) {
		try {
			if(nextPostalAddressNumber == null) {
				List<List<Object>> nbrs = appctx.getPersistencySession().executeJdbcQueryArray("SELECT MAX(number) + 1 FROM PostalAddresses " + "WHERE organization_id = " + appctx.getOrganizationId() + ";");
				if(nbrs.isEmpty()) {
					nextPostalAddressNumber = 1;
				} else {
					nextPostalAddressNumber = ((Long) nbrs.get(0).get(0)).intValue();
				}
			} else {
				nextPostalAddressNumber++;
			}
		} catch (Exception exc) {
			return 1;
		}
		return nextPostalAddressNumber;
	}


	private String getAssembledPostalAddressName(ApplicationContext appctx, String basename, Integer number) {
		String n = basename + " #" + number;
		int ctr = 1;
		while(!appctx.getPersistencySession().executeJdbcQueryArray("SElECT id FROM PostalAddresses " + "WHERE organization_id = " + appctx.getOrganizationId() + " AND name = '" + StringEscapeUtils.escapeSql(n) + "';").isEmpty()) {
			n = basename + " #" + number + " (" + (ctr++) + ")";
		}
		return n;
	}


	private Integer nextDebitorNumber = null;

	private Integer getNextDebitorNumber(ApplicationContext appctx) {
		try {
			if(nextDebitorNumber == null) {
				List<List<Object>> nbrs = appctx.getPersistencySession().executeJdbcQueryArray("SELECT MAX(number) + 1 FROM Debitors " + "WHERE organization_id = " + appctx.getOrganizationId() + ";");
				if(nbrs.isEmpty()) {
					nextDebitorNumber = 1;
				} else {
					nextDebitorNumber = ((Long) nbrs.get(0).get(0)).intValue();
				}
			} else {
				nextDebitorNumber++;
			}
		} catch (Exception exc) {
			return 1;
		}
		return nextDebitorNumber;
	}

	private Integer nextVoucherNumber = null;



	private Integer getNextVoucherNumber(ApplicationContext appctx) {
		try {
			if(nextVoucherNumber == null) {
				List<List<Object>> nbrs = appctx.getPersistencySession().executeJdbcQueryArray("SELECT MAX(number) + 1 FROM VouchersLocal " + "WHERE organization_id = " + appctx.getOrganizationId() + ";");
				if(nbrs.isEmpty()) {
					nextVoucherNumber = 1;
				} else {
					nextVoucherNumber = ((Long) nbrs.get(0).get(0)).intValue();
				}
			} else {
				nextVoucherNumber++;
			}
		} catch (Exception exc) {
			return 1;
		}
		return nextVoucherNumber;
	}

}

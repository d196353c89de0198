/*
 * Builds the XML for a bon's detail section from the booked rows of one table. getSectionData
 * takes the table, its rows and the session from the params map. It scans the section's stored
 * formats to learn which optional line types have a format, then getRawData turns the rows into
 * DataSets: master-waiter and waiter headers, course headers, and article, tender, discount and
 * cancellation lines. applyFormats stamps each DataSet with the number of the format whose
 * criteria type matches it, and the DataSets are serialized inside one section element. reset
 * replaces the section's stored formats with three defaults, and getDefaultFormat offers CSV
 * defaults for waiter and article lines.
 */
package amadeus.branch.documents.sectiongenerators.bon;

import amadeus.branch.AmadeusSession;
import amadeus.branch.article.CourseDefinition;
import amadeus.branch.article.CourseManager;
import amadeus.branch.article.SalesArticleType;
import amadeus.branch.article.impl.CourseManagerImpl;
import amadeus.branch.booking.CancellationReason;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.dao.CancellationReasonDao;
import amadeus.branch.booking.dao.TableDataDao;
import amadeus.branch.documents.DataSet;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.Format;
import amadeus.branch.documents.SectionGenerator;
import amadeus.branch.documents.criteria.Criteria;
import amadeus.branch.documents.dao.FormatDao;
import amadeus.branch.documents.impl.DataSetImpl;
import amadeus.branch.documents.impl.DocumentSection;
import amadeus.branch.documents.impl.FormatImpl;
import amadeus.branch.documents.impl.FormatManagerImpl;
import amadeus.branch.documents.sectiongenerators.common.ChainedArticles;
import amadeus.branch.documents.sectiongenerators.common.ChainedItem;
import amadeus.branch.documents.types.BonType;
import amadeus.branch.documents.types.GestureType;
import amadeus.common.ApplicationContext;
import amadeus.common.exceptions.AmadeusConfigurationException;
import amadeus.common.impl.MasterDataManagerImpl;
import amadeus.tools.MathImpl;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Stateless singleton; every call gets its inputs through the params map or its arguments, so one
 * shared instance serves all documents.
 */
public final class BonDetailGenerator implements SectionGenerator {

	/**
	 * Finance type number that marks a row as a cancellation; such rows only get a cancellation
	 * line type when a cancellation or cancellation-tender format exists.
	 */
	private static final int STORNONUMBER = 11;
	/**
	 * Created eagerly together with the private constructor, so getInstance always returns this
	 * one object.
	 */
	private static SectionGenerator instance = new BonDetailGenerator();

	private BonDetailGenerator() {
	}

	public static SectionGenerator getInstance() {
		return instance;
	}

	@Override
	public String getSectionData(final ApplicationContext appctx, final Document document, final DocumentSection docsec, final Map<String, Object> params,
			boolean applyFormats) {

		// The map must hold "table", "data" and "AmadeusSession"; "data" is turned into an array
		// below, so it must be a non-null list.
		TableHeader table = (TableHeader) params.get("table");
		@SuppressWarnings("unchecked")
		List<TableData> data = (List<TableData>) params.get("data");

		AmadeusSession session = (AmadeusSession) params.get("AmadeusSession");
		if (session == null) throw new AmadeusConfigurationException("No Amadeus Session received for Printing Bons");

		boolean existTender = false;
		boolean existstorno = false;
		boolean existstornotender = false;
		Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx, document, docsec);
		for (final Format f1 : formats) {
			final String criteriaXml = f1.getCriteriaXml();
			// substringBetween returns null when the criteria XML is null or lacks these markers,
			// so formats without a type criterion are ignored here.
			String key = StringUtils.substringBetween(criteriaXml, "<eqCriteria><field>type</field><value class=\"java.lang.String\">", "</value>");

			if (key != null) {
				// The cancellation-tender test must run before the plain cancellation test,
				// because "bon.detail.cancellationtender" also contains "bon.detail.cancellation"
				// and would otherwise set existstorno. Matching uses contains, so any key holding
				// one of these texts counts.
				if (key.contains("bon.detail.tender"))
					existTender = true;
				else if (key.contains("bon.detail.cancellationtender"))
					existstornotender = true;
				else if (key.contains("bon.detail.cancellation")) existstorno = true;
			}
		}

		boolean isboncopy = false;
		if (params != null && params.get("boncopy") != null) {
			try {
				// The value is turned into text and parsed; only "true" in any letter case yields
				// true, and any other text yields false.
				isboncopy = new Boolean("" + params.get("boncopy"));
			} catch (Exception es) {
				es.printStackTrace();
				isboncopy = false;
			}
		}
		// The document's new-bon-by-sortorder flag becomes sortordernameOnlyonce, which controls
		// how often sort-order names are printed.
		DataSet[] rawData = getRawData(appctx, table, data.toArray(new TableData[data.size()]), session, existTender, existstorno, isboncopy, document
				.getBonType(), existstornotender, document.isNewBonBySortorder());
		applyFormats(rawData, formats);
		StringBuilder ret = new StringBuilder();
		ret.append("<section name=\"");
		ret.append(docsec.getSection().getName());
		ret.append("\">");
		for (final DataSet ds : rawData) {
			ret.append(ds.toXml());
		}

		// default actions
		if (getDefaultActions() != null) {
			// getDefaultActions in this class returns null, so no action elements are written; the
			// loop only runs where a non-null map is returned.
			for (final Map.Entry<GestureType, String> action : getDefaultActions().entrySet()) {
				ret.append("<action key=\"");
				ret.append(action.getKey().name().toLowerCase());
				ret.append("\">");
				ret.append(action.getValue());
				ret.append("</action>");
			}
		}
		ret.append("</section>");
		return ret.toString();
	}

	/**
	 * Sorts the items by the id of their element.
	 */
	List<ChainedItem> sortById(List<ChainedItem> listArticle) {

		Collections.sort(listArticle, new Comparator<ChainedItem>() {
			@Override
			public int compare(ChainedItem o1, ChainedItem o2) {
				// Sorts the list in place in ascending element id order, using the sign of the id
				// difference narrowed to int, and returns the same list.
				return (int) (o1.getElement().getId() - o2.getElement().getId());
			}

		});

		return listArticle;
	}

	/**
	 * Groups the items by sort order and orders each group by sort order, mec code and article number.
	 */
	List<ChainedItem> sortIt(List<ChainedItem> listArticle) {
		// Buckets items by the sort order number of their element; an element without a sort order
		// goes to bucket 0.
		Map<Integer, List<ChainedItem>> mapChainded = new HashMap<Integer, List<ChainedItem>>();
		List<ChainedItem> retList = new ArrayList<ChainedItem>();

		for (final ChainedItem article : listArticle) {
			int plnumber = article.getElement().getSortOrder() == null ? 0 : article.getElement().getSortOrder().getNumber();
			List<ChainedItem> list;
			if (mapChainded.containsKey(plnumber)) {
				list = mapChainded.get(plnumber);
				list.add(article);
			} else {
				list = new ArrayList<ChainedItem>();
				list.add(article);
			}
			// Putting the list back is needed for a newly created list; for an existing one it
			// stores the same list again.
			mapChainded.put(plnumber, list);
		}

		// Buckets are appended in the map's iteration order, and HashMap defines no order for its
		// keys. Each bucket is sorted before it is appended.
		for (final Integer key : mapChainded.keySet()) {
			List<ChainedItem> l = mapChainded.get(key);
			Collections.sort(l, new Comparator<ChainedItem>() {
				@Override
				public int compare(ChainedItem o1, ChainedItem o2) {
					Integer sornr1 = o1.getElement().getSortOrder() == null ? 0 : o1.getElement().getSortOrder().getNumber();
					Integer sornr2 = o2.getElement().getSortOrder() == null ? 0 : o2.getElement().getSortOrder().getNumber();
					// Inside one bucket the sort orders are equal, so ties fall through to the
					// main mec code and then the article number. Example: same sort order, mec
					// codes 3 and 5 gives -2, so the first item stays first.
					int ret = sornr1 - sornr2;
					if (ret != 0)
						return ret;
					else {
						int mcnr1;
						// An article without a main mec code raises NullPointerException, which is
						// caught and counted as mec code 0.
						try {
							mcnr1 = o1.getElement().getArticle() == null ? 0 : o1.getElement().getArticle().getMainMecCode().getNumber();
						} catch (NullPointerException e) {
							mcnr1 = 0;
						}
						int mcnr2;
						try {
							mcnr2 = o2.getElement().getArticle() == null ? 0 : o2.getElement().getArticle().getMainMecCode().getNumber();
						} catch (Exception e) {
							mcnr2 = 0;
						}
						if (mcnr1 - mcnr2 != 0) return mcnr1 - mcnr2;

						int artnr1 = o1.getElement().getArticle() == null ? 0 : o1.getElement().getArticle().getNumber();
						int artnr2 = o2.getElement().getArticle() == null ? 0 : o2.getElement().getArticle().getNumber();
						return artnr1 - artnr2;
					}

				}
			});
			retList.addAll(l);
		}
		return retList;
	}

	/**
	 * Converts the rows into ordered DataSets. Each chain of linked rows is walked with its
	 * nesting level, where level 0 is the top article and deeper levels are attached rows. The
	 * chosen line type, waiter headers, sort-order names and prices depend on that level, the
	 * formats found and the bon type.
	 */
	private DataSet[] getRawData(final ApplicationContext appctx, final TableHeader table, final TableData[] tabledata, AmadeusSession session,
			boolean existFormatTender, boolean existstorno, boolean isboncopy, BonType bonType, boolean existStornoTender, boolean sortordernameOnlyonce) {
		final List<DataSet> result = new ArrayList<DataSet>();

		// Groups the rows into chains of linked items; each chain's rows are expanded again per
		// item below.
		ChainedArticles chainedArticel = new ChainedArticles(tabledata);
		ChainedItem[] listArticlesorg = chainedArticel.getAricles();

		final DecimalFormat twoPlaces = MasterDataManagerImpl.getInstance().getFloatingPoint(appctx);
		// Arrays.asList gives a fixed-size list that supports sorting in place; sortById sorts and
		// returns that list, while sortIt builds and returns a new one.
		List<ChainedItem> listArticle = Arrays.asList(listArticlesorg);

		boolean isSortOrderUsed = false;
		int preSortOrder = -1;
		// Summation, menu and AMADEUS_SUM bons are ordered by sort order, mec code and article
		// number; all other bon types are ordered by element id.
		if (bonType == BonType.SUMMATION || bonType == BonType.MENUBON || bonType == BonType.AMADEUS_SUM)
			listArticle = sortIt(listArticle);
		else
			listArticle = sortById(listArticle);

		// Starts at -1 so the first printed row emits a waiter header, unless a waiter person
		// number is itself -1.
		int waiternumber = -1;
		// With no rows an empty array is returned; the sorting above has already run on the empty
		// chain list.
		if (tabledata == null || tabledata.length == 0) return result.toArray(new DataSet[result.size()]);
		CourseDefinition[] courses = null;
		CourseManager cm = CourseManagerImpl.getInstance();

		for (final ChainedItem chainedItem : listArticle) {
			// getTableDatas fills this map with the nesting level of each row id; a row absent
			// from it is treated as level 0.
			Map<Long, Integer> articelLevel = new HashMap<Long, Integer>();
			List<TableData> articles = chainedItem.getTableDatas(null, articelLevel);
			// Menu status is decided per chain from its first rows. Only a level-0 course
			// compilation with course definitions sets it to true; any other row while it is still
			// undecided sets it to false. A compilation without courses leaves it undecided for
			// the next row.
			Boolean ismenu = null;
			for (final TableData td : articles) {
				String menuname = null;
				Integer menunr = null;
				int level = 0;
				if (articelLevel.containsKey(td.getId())) level = articelLevel.get(td.getId());

				if (ismenu == null) if (level == 0 && td.getArticle().getType() == SalesArticleType.COURSE_COMPILATION) {
					courses = cm.getCourseDefinitions(appctx, td.getArticle());
					if (courses != null && courses.length > 0 && level == 0)
						ismenu = true;
				} else
					ismenu = false;

				DataSet dscourse = null;
				// A course header is built only for attached rows that carry a course definition
				// entry; the same course name and number are copied onto the row's own line
				// further down.
				if (td.getCoursedefEntry() != null && level > 0) {
					dscourse = new DataSetImpl("bon.detail.course");
					dscourse.put("sortorder.name", td.getCoursedefEntry().getCourseDefinition().getCourseName());
					dscourse.put("sortorder.number", "" + td.getCoursedefEntry().getCourseDefinition().getCourseNumber());
					menuname = td.getCoursedefEntry().getCourseDefinition().getCourseName();
					menunr = td.getCoursedefEntry().getCourseDefinition().getCourseNumber();
				}

				// A normal bon prints only rows not yet printed, and a bon copy prints only rows
				// already printed. A skipped row also drops its course header, because the header
				// is only added after this check.
				if (td.isPrinted() != isboncopy) continue;
				final long balance = td.getBalance();

				// Attached rows of a captive-supply finance type whose clearing relative converts
				// to 100 are skipped without producing any line.
				if (td.getFinanceType().isCaptiveSupply()
				&& MathImpl.getInstance().convert(appctx, td.getFinanceType().getClearingRelative()) == 100 && level > 0) continue;
				if (dscourse != null) result.add(dscourse);

				// A new waiter block starts whenever the waiter person number differs from the
				// previous printed row. The master-waiter line is emitted first, and only when the
				// master waiter or the master waiter person has a non-zero id.
				if (waiternumber != td.getWaiterPerson().getNumber()) {
					// Plus the MasterWaiter
					DataSet dsmaster = null;
					if (td.getMasterWaiter() != null && td.getMasterWaiter().getId() != 0) {
						dsmaster = new DataSetImpl("bon.detail.masterwaiter");
						dsmaster.put("waiter.name", td.getMasterWaiter().getName());
						dsmaster.put("waiter.number", "" + td.getMasterWaiter().getNumber());
					}
					if (td.getMasterWaiterPerson() != null && td.getMasterWaiterPerson().getId() != 0) {
						if (dsmaster == null) dsmaster = new DataSetImpl("bon.detail.masterwaiter");
						if (td.getMasterWaiterPerson().getName() != null) dsmaster.put("person.name", td.getMasterWaiterPerson().getName());
						if (td.getMasterWaiterPerson().getLastName() != null) dsmaster.put("person.lastname", td.getMasterWaiterPerson().getLastName());
						if (td.getMasterWaiterPerson().getFirstName() != null) dsmaster.put("person.firstname", td.getMasterWaiterPerson().getFirstName());
						if (td.getMasterWaiterPerson().getMiddleName() != null)
							dsmaster.put("person.middlename", td.getMasterWaiterPerson().getMiddleName());
					}
					if (dsmaster != null) result.add(dsmaster);

					DataSet dsheader = new DataSetImpl("bon.detail.waiter");
					dsheader.put("table.name", td.getTableHeader().getTableNumber());
					dsheader.put("waiter.name", td.getWaiter().getName());
					dsheader.put("waiter.number", "" + td.getWaiter().getNumber());
					// The number is taken from the waiter person, while the header fields come
					// from the waiter.
					waiternumber = td.getWaiterPerson().getNumber();
					if (td.getWaiter() != null && td.getWaiter().getTeam() != null) {
						dsheader.put("waiterteam.name", td.getWaiter().getTeam().getName());
						dsheader.put("waiterteam.number", "" + td.getWaiter().getTeam().getNumber());
					}
					result.add(dsheader);
				}
				DataSet ds = null;
				// Line type selection for a cancellation row when a cancellation-type format
				// exists. An attached row with a cancellation-tender format becomes
				// cancellationtender. Otherwise a row with a captive supply finance type becomes
				// cancellationrabatt. Otherwise it becomes cancellation when that format exists,
				// and article when it does not.
				if (td.getFinanceType().getNumber() == STORNONUMBER && (existstorno || existStornoTender)) {
					if (existStornoTender && level > 0)
						ds = new DataSetImpl("bon.detail.cancellationtender");
					else if (td.getCaptiveSupplyfinanceType() != null)
						ds = new DataSetImpl("bon.detail.cancellationrabatt");
					else if (existstorno) {
						ds = new DataSetImpl("bon.detail.cancellation");
						if (td.getReferenceId() != null) {
							// lookup TD reference Id to get additionalInformation
							TableData t = TableDataDao.getInstance().read(appctx, td.getReferenceId());
							if (t.getAdditionalInformation() != null) ds.put("addinfo", t.getAdditionalInformation());
						}
					} else
						ds = new DataSetImpl("bon.detail.article");

					if (td.getCancellationReason() != 0) {
						CancellationReason reason = (CancellationReason) CancellationReasonDao.getInstance().read(appctx, td.getCancellationReason());
						// The cancellation reason is read whenever an id is set, but it is only
						// printed on top-level rows.
						if (reason != null && level == 0) ds.put("cancellation.reason", reason.getName());
					}
				} else if (td.getCaptiveSupplyfinanceType() != null)
					ds = new DataSetImpl("bon.detail.rabatt");
				else if (level > 0 && existFormatTender)
					ds = new DataSetImpl("bon.detail.tender");
				else
					ds = new DataSetImpl("bon.detail.article");

				// Calculate Delay Time and Preparation Time
				if (level == 0) ds = getDelayPrepTime(appctx, td, ds, session);

				// Price level 1 is treated as the default and is not printed; only levels above 1
				// appear.
				if (td.getPriceLevel() != null && td.getPriceLevel().getNumber() > 1) {
					ds.put("pricelevel.number", "" + td.getPriceLevel().getNumber());
					ds.put("pricelevel.name", td.getPriceLevel().getName());
				}

				// When true, the sort-order name is suppressed. In once-only mode it appears only
				// on the first row with a positive sort order in the whole bon. Otherwise it is
				// suppressed when the row repeats the previous row's sort order; sort orders 2, 2,
				// 3 print names on the first and third row. A suppressed row falls back to its
				// course name, or to empty values.
				boolean sorder = sortordernameOnlyonce ? isSortOrderUsed : td.getSortOrder() != null && preSortOrder == td.getSortOrder().getNumber();
				if (!sorder && td.getSortOrder() != null && td.getSortOrder().getNumber() > 0) {
					isSortOrderUsed = true;
					ds.put("sortorder.number", "" + td.getSortOrder().getNumber());
					ds.put("sortorder.name", td.getSortOrder().getName());
				} else if (td.getCoursedefEntry() != null) {
					try {
						ds.put("sortorder.name", td.getCoursedefEntry().getCourseDefinition().getCourseName());
						ds.put("sortorder.number", "" + td.getCoursedefEntry().getCourseDefinition().getCourseNumber());
					} catch (NullPointerException e) {
						ds.put("sortorder.number", "");
						ds.put("sortorder.name", "");
					}
				} else {
					ds.put("sortorder.number", "");
					ds.put("sortorder.name", "");
				}
				// Updated for every row that reaches this point; rows skipped earlier by continue
				// do not change it.
				preSortOrder = td.getSortOrder() == null ? -1 : td.getSortOrder().getNumber();

				if (td.getSite() != null) {
					ds.put("site.name", td.getSite().getName());
					ds.put("site.number", td.getSite().getName());
				}

				if (td.getSituation() != null) {
					ds.put("situation.name", td.getSituation().getName());
					ds.put("situation.number", td.getSituation().getName());
				}

				if (level > 0) ds.put("level.number", "" + level);

				// A top-level row with zero count, unit price and balance is emitted with only the
				// header fields set so far, without article, price or VAT fields.
				if (td.getCount() == 0 && td.getPricePerUnit() == 0 && td.getBalance() == 0 && level == 0) {
					result.add(ds);
					continue;
				}

				ds.put("article.count", String.format("%d", td.getCount()));

				if (td.getAdditionalInformation() != null) ds.put("addinfo", td.getAdditionalInformation());

				// Rows with a captive supply finance type print the name stored on the row; all
				// other rows print the article's name.
				ds.put("article.name", td.getCaptiveSupplyfinanceType() != null ? td.getArticleName() : td.getArticle().getName());
				ds.put("article.number", "" + td.getArticle().getNumber());
				if (td.getArticle().getName1() != null) ds.put("article.name1", td.getArticle().getName1());
				if (td.getArticle().getName2() != null) ds.put("article.name2", td.getArticle().getName2());
				if (td.getArticle().getName3() != null) ds.put("article.name3", td.getArticle().getName3());
				if (td.getArticle().getName4() != null) ds.put("article.name4", td.getArticle().getName4());
				if (td.getArticle().getName5() != null) ds.put("article.name5", td.getArticle().getName5());
				if (td.getArticle().getInstructions() != null) ds.put("article.instructions", td.getArticle().getInstructions());

				// Menu chains print the course unit price. An attached row without a course entry
				// and with a zero course price falls back to its own unit price. The balance is
				// that unit price times the count, so 450 with count 2 converts 900. A zero unit
				// price leaves out both price fields.
				if (ismenu == null ? false : ismenu) {
					long punit = 0;
					if (level == 0)
						punit = td.getCourseUnitPricePrint();
					else {
						punit = td.getCourseUnitPricePrint();
						if (td.getCoursedefEntry() == null && td.getCourseUnitPricePrint() == 0) punit = td.getPricePerUnit();
					}
					if (punit != 0) {
						ds.put("article.priceperunit", twoPlaces.format(MathImpl.getInstance().convert(appctx, punit)));
						ds.put("article.balance", twoPlaces.format(MathImpl.getInstance().convert(appctx, punit * td.getCount())));
					}
				} else {
					// Outside menus the stored unit price and balance are printed, each left out
					// when it is zero.
					if (td.getPricePerUnit() != 0) ds.put("article.priceperunit", twoPlaces.format(MathImpl.getInstance().convert(appctx, td.getPricePerUnit())));
					if (balance != 0) ds.put("article.balance", twoPlaces.format(MathImpl.getInstance().convert(appctx, balance)));
				}
				ds.put("vat.name", td.getVat() != null ? td.getVat().getName() : "");
				// The VAT factor is converted and then truncated to a whole number before
				// formatting; rows without VAT get empty name and factor.
				ds.put("vat.factor", td.getVat() != null ? String.format("%d", Double.valueOf(MathImpl.getInstance().convert(appctx, td.getVat().getFactor())).intValue())
						: "");
				if (td.getVat() != null && td.getVat().getLabel() != null) ds.put("vat.label", td.getVat().getLabel());
				// Set only when this row produced a course header, which means an attached row
				// with a course definition entry.
				if (menunr != null) {
					ds.put("course.name", menuname);
					ds.put("course.number", "" + menunr);
				}

				result.add(ds);
			}
		}
		return result.toArray(new DataSet[result.size()]);
	}

	/**
	 * Looks up the article's price for the session's menu card and site to read its bon delay and
	 * preparation time. A NullPointerException anywhere along that chain is taken as 0. The lookup
	 * runs once for each value, and only positive values are stored on the DataSet, which is
	 * returned for reassignment.
	 */
	private DataSet getDelayPrepTime(ApplicationContext appctx, final TableData td, DataSet ds, AmadeusSession session) {
		int delaytime = 0;
		int preptime = 0;

		try {
			delaytime = td.getArticle().getPriceWithFallback(session, session.getMenucard(appctx).getId(), session.getSite().getId()).getBonDelay();
		} catch (NullPointerException ex) {
			delaytime = 0;
		}
		try {
			preptime = td.getArticle().getPriceWithFallback(session, session.getMenucard(appctx).getId(), session.getSite().getId()).getPreparationTime();
		} catch (NullPointerException ex) {
			preptime = 0;
		}

		if (delaytime > 0) ds.put("delaytime.seconds", "" + delaytime);
		if (preptime > 0) ds.put("preptime.seconds", "" + preptime);

		return ds;
	}

	/**
	 * For each DataSet, every format whose criteria type equals the DataSet's "type" entry
	 * (trimmed, ignoring case) sets its number on it. When several formats match, the last one in
	 * the array wins.
	 */
	private void applyFormats(DataSet[] rawData, Format[] formats) {
		if (rawData != null) for (DataSet ds : rawData) {
			// get the type of the current dataset
			String type = null;
			if (ds.containsKey("type")) type = ds.get("type");

			// for each possible format
			for (Format f : formats) {
				final String criteriaXml = f.getCriteriaXml();
				String key = StringUtils.substringBetween(criteriaXml, "<eqCriteria><field>type</field><value class=\"java.lang.String\">", "</value>");

				if (criteriaXml != null && key != null && type.trim().equalsIgnoreCase(key.trim())) ds.setFormat(f.getNumber());
				// set the number of this entry to the current dataset
			}
		}
	}

	@Override
	public Map<GestureType, String> getDefaultActions() {
		return null;
	}

	@Override
	public String getSampleData() {
		final List<DataSet> result = new ArrayList<DataSet>();

		DataSet dsheader = new DataSetImpl("bon.detail.waiter");
		dsheader.put("table.name", "111");
		dsheader.put("waiter.name", "Testkellner Hugo");
		dsheader.put("waiter.number", "123");
		result.add(dsheader);

		DataSet ds1 = new DataSetImpl("bon.detail.article");
		ds1.put("article.count", String.format("%d", 2));
		ds1.put("article.name", "Schnitzel");
		ds1.put("article.priceperunit", String.format("%.2f", Double.valueOf(6. / 1.)));
		ds1.put("article.balance", String.format("%.2f", Double.valueOf(16.0)));
		ds1.put("vat.name", "10 % Steuer");
		ds1.put("vat.factor", "10");
		ds1.put("pricelevel.number", "1");
		ds1.put("pricelevel.name", "Default Pricelevel");
		ds1.put("sortorder.number", "1");
		ds1.put("sortorder.name", "Default Sortnumber");
		result.add(ds1);

		DataSet ds2 = new DataSetImpl("bon.detail.article");
		ds2.put("article.count", String.format("%d", 4));
		ds2.put("article.name", "kl. Bier");
		ds2.put("article.priceperunit", String.format("%.2f", Double.valueOf(2. / 1.)));
		ds2.put("article.balance", String.format("%.2f", Double.valueOf(4 * 2. / 1.)));
		ds2.put("vat.name", "20 % Steuer");
		ds2.put("vat.factor", "20");
		result.add(ds2);

		final DataSet[] rawData = result.toArray(new DataSet[result.size()]);

		final StringBuilder ret = new StringBuilder();
		ret.append("<section name=\"");
		ret.append("Testsection");
		ret.append("\">");
		for (final DataSet ds : rawData) {
			ret.append(ds.toXml());
		}
		ret.append("</section>");

		return ret.toString();
	}

	@Override
	public void reset(final ApplicationContext appctx, final Document document, final DocumentSection docsec) {

		final Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx, document, docsec);
		for (final Format format : formats) {
			FormatDao.getInstance().delete(appctx, format);
		}

		FormatImpl f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">bon.detail.article</value></eqCriteria>"); //$NON-NLS-1$
		f
				.setFormats("field,article.count,left,right,,y,3,y,n,n,n,0\r\ntext, x,left,left,,3,y,n,n,n,0\r\n"
						+ "field,article.name,left,left,,n,*,n,n,n,n,0\r\ntext, a,right,left,,3,n,n,n,n,0\r\n"
						+ "field,article.priceperunit,right,right,####0.00,y,8,n,n,n,n,0\r\n");
		// pos:1
		f.setFontSize(1);
		// Order numbers give the three default formats a fixed sequence, starting at 0.
		f.setOrderNumber(0);
		FormatDao.getInstance().save(appctx, f);

		f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">bon.detail.tender</value></eqCriteria>");
		f.setFormats("text,,left,left,,2,y,n,n,n,0\r\n" + "field,article.count,left,right,,y,3,y,n,n,n,0\r\n"
				+ "text, x,left,left,,3,y,n,n,n,0\r\n" + "field,article.name,left,left,,n,*,n,n,n,n,0\r\n"
				+ "text, a,right,left,,3,n,n,n,n,0\r\n" + "field,article.priceperunit,right,right,,y,8,n,n,n,n,0\r\n" + "nl\r\n");
		// pos:2
		f.setFontSize(1);
		f.setOrderNumber(1);
		FormatDao.getInstance().save(appctx, f);

		f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">bon.detail.cancellation</value></eqCriteria>");
		f.setFormats("field,cancellation.reason,left,center,,n,*,y,n,n,n,0\r\n" + "nl\r\n");
		// pos:3
		f.setFontSize(1);
		f.setOrderNumber(2);
		FormatDao.getInstance().save(appctx, f);
	}

	/**
	 * Builds unsaved in-memory formats for the waiter and article line types, keyed by the dataset
	 * type each one matches; getDefaultFormat is the only caller shown.
	 */
	private Map<String, Format> getAllUsedFormats() {

		final Map<String, Format> formatList = new HashMap<String, Format>();

		FormatImpl newFormatwaiter = new FormatImpl();
		newFormatwaiter.setName("StandardBon.Detail.waiter");
		newFormatwaiter.setFontSize(1);
		newFormatwaiter.setDescription("Format for Bon Detail Waiter");
		newFormatwaiter.setCriteria(Criteria.eq("type", "bon.detail.waiter"));
		newFormatwaiter.addFormatItem(new Format.NewLine());
		newFormatwaiter.addFormatItem(new Format.TextFormat("Tischnummer: ", "left", "left", "", "*", true, false, false, false));
		newFormatwaiter.addFormatItem(new Format.FieldFormat("table.name", "left", "center", "", false, "*", true, false, false, false));
		newFormatwaiter.addFormatItem(new Format.NewLine());
		newFormatwaiter.addFormatItem(new Format.TextFormat("Kellner: ", "left", "left", "", "*", true, false, false, false));
		newFormatwaiter.addFormatItem(new Format.FieldFormat("waiter.name", "left", "left", "", false, "*", true, false, false, false));
		newFormatwaiter.addFormatItem(new Format.FieldFormat("waiter.number", "left", "right", "", false, "3", true, false, false, false));
		formatList.put("bon.detail.waiter", newFormatwaiter);

		FormatImpl newFormatArticle = new FormatImpl();
		newFormatArticle.setName("StandardBon.Detail.Article");
		newFormatArticle.setFontSize(1);
		newFormatArticle.setDescription("Format for Bon Detail Article");
		newFormatArticle.setCriteria(Criteria.eq("type", "bon.detail.article"));
		newFormatArticle.addFormatItem(new Format.FieldFormat("article.count", "left", "left", "", false, "5", false, false, false, false));
		newFormatArticle.addFormatItem(new Format.TextFormat("x", "left", "left", "", "3", true, false, false, false));
		newFormatArticle.addFormatItem(new Format.FieldFormat("article.name", "left", "left", "", false, "20", false, false, false, false));
		newFormatArticle.addFormatItem(new Format.TextFormat("", "right", "right", "", "4", false, false, false, false));
		newFormatArticle.addFormatItem(new Format.FieldFormat("article.balance", "right", "right", "#####0.00", true, "*", false, false, false, false));
		formatList.put("bon.detail.article", newFormatArticle);

		return formatList;
	}

	@Override
	public Map<String, String> getDefaultFormat() {
		final Map<String, String> retMap = new HashMap<String, String>();
		final Map<String, Format> creatForms = getAllUsedFormats();

		for (String key : creatForms.keySet()) {
			final Format form = creatForms.get(key);
			retMap.put(key, form.getFormatItems().toCsv());
		}
		return retMap;
	}

}

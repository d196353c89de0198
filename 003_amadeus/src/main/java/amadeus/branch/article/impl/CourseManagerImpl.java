/*
 * Singleton service that creates, reads, saves and removes the course definitions of a sales
 * article and their entries, always within the calling organization through the application
 * context's persistence session. The add methods build unsaved objects with id 0, and the save
 * methods then give them the next id from per-organization counters kept in memory.
 * getAddOnPrice4Menu turns the table lines booked under a menu into text records keyed by article
 * number. getAddOnPrice4MenuNew then matches each record against the menu's active course entries
 * and sums add-on and VAT shares per menu.
 */
package amadeus.branch.article.impl;

import amadeus.branch.article.CourseDefinition;
import amadeus.branch.article.CourseDefinitionEntry;
import amadeus.branch.article.CourseManager;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.dao.SalesArticleDao;
import amadeus.branch.booking.TableData;
import amadeus.common.ApplicationContext;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class CourseManagerImpl implements CourseManager{

	/**
	 * Built eagerly and returned by getInstance; the constructor is private, so this is the only
	 * instance.
	 */
	private static CourseManager instance = new CourseManagerImpl();
	
	private CourseManagerImpl() {
		
	}
	
	public static CourseManager getInstance() {
		return instance;
	}

	/* (non-Javadoc)
	 * @see amadeus.branch.article.CourseManager#addCourseDefinition(amadeus.common.ApplicationContext, amadeus.branch.article.SalesArticle)
	 */
	@Override
	public CourseDefinition addCourseDefinition(ApplicationContext appctx, SalesArticle article) {
		// The next course number is MAX(course_number) + 1 for this organization and article. When
		// there are no courses yet MAX yields NULL and the number becomes 1; with courses 1 and 3
		// it becomes 4.
		List<BigInteger> result = appctx.getPersistencySession().createNativeQuery("SELECT MAX(course_number) + 1 AS nextnumber FROM CourseDefinitions "
				+ "WHERE organization_id = :orgId AND salesarticle_id = :articleId",false)
				.setParameter("orgId", appctx.getOrganizationId())
				.setParameter("articleId", article.getId())
				.list();
		int nextnumber = !result.isEmpty() && result.get(0)!=null ? result.get(0).intValue() : 1;		
		CourseDefinitionImpl def = new CourseDefinitionImpl();
		// Id 0 marks the definition as unsaved, so saveCourseDefinition will assign a real id. The
		// definition is returned unsaved with included set to 1.
		def.setId(0);
		def.setOrganization(appctx.getOrganization());
		def.setArticle(article);
		def.setIncluded(1);
		def.setCourseNumber(nextnumber);
		return def;
	}

	/* (non-Javadoc)
	 * @see amadeus.branch.article.CourseManager#getCourseDefinitions(amadeus.common.ApplicationContext, amadeus.branch.article.SalesArticle)
	 */
	@Override
	public CourseDefinition[] getCourseDefinitions(ApplicationContext appctx, SalesArticle article) {
		// Returns only active definitions of this article, in ascending course number order; an
		// article without courses gives an empty array.
		List<CourseDefinition> list = appctx.getPersistencySession().createQuery("FROM CourseDefinition "
			+ "WHERE is_active = 'Y' AND organization_id = :orgId AND salesarticle_id = :articleId order by course_number ")
			.setParameter("orgId", appctx.getOrganizationId())
			.setParameter("articleId", article.getId())
			.list();
		return list.toArray(new CourseDefinition[list.size()]);
	}

	/* (non-Javadoc)
	 * @see amadeus.branch.article.CourseManager#removeCourseDefinition(amadeus.common.ApplicationContext, amadeus.branch.article.CourseDefinition)
	 */
	@Override
	public boolean removeCourseDefinition(ApplicationContext appctx, CourseDefinition courseDefinition) {
		// Entries are removed before their definition. The lookup returns only active entries, so
		// inactive ones are not part of this loop.
		CourseDefinitionEntry[] entries = getCourseDefinitionEntries(appctx, courseDefinition);
		if(entries != null){
			for(CourseDefinitionEntry entry : entries) {
				appctx.getPersistencySession().remove(entry);
			}
		}
		
		appctx.getPersistencySession().remove(courseDefinition);
		return true;
	}

	/**
	 * Next id per organization in this JVM. Each is seeded once from the highest id of its
	 * organization and is never reset.
	 */
	private static final Map<Integer, Integer> defNextIds = new HashMap<Integer, Integer>();
	
	/* (non-Javadoc)
	 * @see amadeus.branch.article.CourseManager#saveCourseDefinition(amadeus.common.ApplicationContext, amadeus.branch.article.CourseDefinition)
	 */
	@Override
	public synchronized boolean saveCourseDefinition(ApplicationContext appctx, CourseDefinition courseDefinition) {
		// Synchronized so that two saves in this JVM cannot draw the same id from the shared
		// counter map. Any id other than 0 goes straight to saveOrUpdate.
		if (courseDefinition.getId() == 0) {
			Integer defNextId = defNextIds.get(appctx.getOrganizationId());
			if (defNextId == null) {
				List<BigInteger> result = appctx.getPersistencySession().createNativeQuery("SELECT MAX(id) + 1 as nextid FROM CourseDefinitions WHERE organization_id = :orgId", false)
						.setParameter("orgId", appctx.getOrganizationId())
						.list();
				// The counter is seeded from the table only the first time an organization is
				// seen. For example, with a highest id of 41 the definition gets 42 and the
				// counter holds 43; an empty table starts at 1.
				defNextId = result != null && !result.isEmpty() && result.get(0)!=null ? result.get(0).intValue() : 1;
			}
			((CourseDefinitionImpl)courseDefinition).setId(defNextId);
			defNextIds.put(appctx.getOrganizationId(), defNextId + 1);
		}
		// The entity name must match @Entity(name="CourseDefinition") on CourseDefinitionImpl.
		appctx.getPersistencySession().getSession().saveOrUpdate("CourseDefinition", courseDefinition);
		return true;
	}

	/* (non-Javadoc)
	 * @see amadeus.branch.article.CourseManager#addCourseDefinitionEntry(amadeus.common.ApplicationContext, amadeus.branch.article.CourseDefinition)
	 */
	@Override
	public CourseDefinitionEntry addCourseDefinitionEntry(ApplicationContext appctx, CourseDefinition courseDefinition) {
		// Returned unsaved with id 0, a default count of 0 and fix off; saveCourseDefinitionEntry
		// assigns the id.
		CourseDefinitionEntryImpl entry = new CourseDefinitionEntryImpl();
		entry.setId(0);
		entry.setOrganization(appctx.getOrganization());
		entry.setCourseDefinition(courseDefinition);
		entry.setDefaultCount(0);
		entry.setFix(false);
		return entry;
		
	}

	/* (non-Javadoc)
	 * @see amadeus.branch.article.CourseManager#getCourseDefinitionEntries(amadeus.common.ApplicationContext, amadeus.branch.article.CourseDefinition)
	 */
	@Override
	public CourseDefinitionEntry[] getCourseDefinitionEntries(ApplicationContext appctx, CourseDefinition courseDefinition) {
		// Only active entries of this definition and organization are returned, in ascending sort
		// number order.
		List<CourseDefinitionEntry> list = appctx.getPersistencySession().createQuery("FROM CourseDefinitionEntry "
				+ "WHERE is_active = 'Y' AND organization_id = :orgId AND definition_id = :definitionId order by sort_number asc")
				.setParameter("orgId", appctx.getOrganizationId())
				.setParameter("definitionId", courseDefinition.getId())
				.list();
		return list.toArray(new CourseDefinitionEntry[list.size()]);
	}

	/* (non-Javadoc)
	 * @see amadeus.branch.article.CourseManager#removeCourseDefinitionEntry(amadeus.common.ApplicationContext, amadeus.branch.article.CourseDefinitionEntry)
	 */
	@Override
	public boolean removeCourseDefinitionEntry(ApplicationContext appctx, CourseDefinitionEntry courseDefinitionEntry) {
		// Deletes by the entity name CourseDefinitionEntry; unlike removeCourseDefinition, nothing
		// depending on the entry is removed first.
		appctx.getPersistencySession().getSession().delete("CourseDefinitionEntry", courseDefinitionEntry);
		return true;
	}

	/**
	 * Same per-organization counter scheme as defNextIds, for the CourseDefinitionEntries table.
	 */
	private static final Map<Integer, Integer> entryNextIds = new HashMap<Integer, Integer>();
	/* (non-Javadoc)
	 * @see amadeus.branch.article.CourseManager#saveCourseDefinitionEntry(amadeus.common.ApplicationContext, amadeus.branch.article.CourseDefinitionEntry)
	 */
	@Override
	public synchronized boolean saveCourseDefinitionEntry(ApplicationContext appctx, CourseDefinitionEntry courseDefinitionEntry){
		// Same scheme as saveCourseDefinition: id 0 draws from entryNextIds, which is seeded once
		// from MAX(id) + 1 of CourseDefinitionEntries, and the counter is then advanced by one.
		if (courseDefinitionEntry.getId() == 0) {
			Integer entryNextId = entryNextIds.get(appctx.getOrganizationId());
			if (entryNextId == null) {
				List<BigInteger> result = appctx.getPersistencySession().createNativeQuery("SELECT MAX(id) + 1 as nextid FROM CourseDefinitionEntries WHERE organization_id = :orgId", false)
						.setParameter("orgId", appctx.getOrganizationId())
						.list();
				entryNextId = result != null && !result.isEmpty() && result.get(0)!=null ? result.get(0).intValue() : 1;
			}
			((CourseDefinitionEntryImpl)courseDefinitionEntry).setId(entryNextId);
			entryNextIds.put(appctx.getOrganizationId(), entryNextId + 1);
		}
		appctx.getPersistencySession().getSession().saveOrUpdate("CourseDefinitionEntry", courseDefinitionEntry);
		return true;
	}

	/**
	 * The main line is stored first under the menu article number as "count|0", and
	 * getAddOnPrice4MenuNew reads the menu count from it. A reference line is used only if it has
	 * an article, no captive supply finance type, and a reference id equal to the main line's id.
	 */
	public Map<Integer, CourseEntry4Vat> getAddOnPrice4Menu(ApplicationContext appctx, TableData main, TableData[] refs) {
		Map<Integer, List<String>> ids4Menu = new HashMap<Integer, List<String>>();
		List<String> t = new ArrayList<String>();
		t.add(""+main.getCount()+"|"+0);
		ids4Menu.put(main.getArticle().getNumber(), t);
		for(TableData menref: refs){
			if(menref.getArticle() != null){
				if(menref.getCaptiveSupplyfinanceType() == null){
					if(menref.getReferenceId()!= null && menref.getReferenceId().longValue() == main.getId()){
						String addon = "";
						// A line without a course entry gets type ARTICLE and course 0, which
						// later matches any course. For example, 2 of an article at price 150
						// becomes "2|150|ARTICLE|0". A MECCODE entry puts a space and its option
						// number after the type text.
						if(menref.getCoursedefEntry() == null)
							addon = "|"+CourseDefinitionEntry.CourseType.ARTICLE+"|"+0;
						else{
							if (menref.getCoursedefEntry().getType() == CourseDefinitionEntry.CourseType.MECCODE)
								addon = "|"+menref.getCoursedefEntry().getType().toString()+ " "+menref.getCoursedefEntry().getMecCodeOption().getNumber() + "|" + menref.getCoursedefEntry().getCourseDefinition().getCourseNumber();
							else
								addon = "|"+menref.getCoursedefEntry().getType().toString() + "|" + menref.getCoursedefEntry().getCourseDefinition().getCourseNumber();
						}
						
						// Lines for the same article number are collected in one list, one string
						// per line.
						if (ids4Menu.containsKey(menref.getArticle().getNumber())) {
							List<String> l = ids4Menu.get(menref.getArticle().getNumber());
							String m = ""+menref.getCount()+"|"+menref.getCourseUnitPricePrint() + addon;
							l.add(m);
							ids4Menu.put(menref.getArticle().getNumber(), l);
						} else {
							List<String> l = new ArrayList<String>();
							String m = ""+menref.getCount()+"|"+menref.getCourseUnitPricePrint() + addon;
							l.add(m);
							ids4Menu.put(menref.getArticle().getNumber(), l);
						}
					}
				}
			}
		}
		Map<Integer, CourseEntry4Vat> ret = getAddOnPrice4MenuNew(appctx, main.getArticle().getNumber(), ids4Menu);
		return ret;
	}
	
	public List<CourseDefinitionEntry> getAllAcquireArtiles(ApplicationContext appctx, SalesArticle articllmenu, SalesArticle tobookArticle) {
		return null;
	}
	
	/**
	 * Each record "count|price|type|course" for a non-menu article is checked against the menu's
	 * active courses. Any of these returns null for the whole result: an unknown article, a GROUP
	 * type, or a line that matches no entry. An unknown menu article returns an empty map.
	 */
	public Map<Integer, CourseEntry4Vat> getAddOnPrice4MenuNew(ApplicationContext appctx,int menuartnr, Map<Integer, List<String>> artnrs) {
		Map<Integer, CourseEntry4Vat> ret = new HashMap<Integer, CourseEntry4Vat>();
		
		SalesArticle article = (SalesArticle) SalesArticleDao.getInstance().readByNumber(appctx, new Integer(menuartnr));
		
		if(article == null) return ret;
		
		long sumaddon = 0,sumvat = 0;
		
		CourseDefinition[] cdefs = getInstance().getCourseDefinitions(appctx, article);
		
		// The menu's own record is the first string under its number; its count is the text before
		// the first "|" and is the divisor for every share below.
		String tmp = artnrs.get(menuartnr).get(0);
		long countmain = new Long(StringUtils.substringBefore(tmp, "|"));
		
		// artikelinmenu counts every booked line, and artbooked counts the lines that matched an
		// entry; the two are compared after the loop.
		int artbooked = 0,artikelinmenu = 0;
		for (Map.Entry<Integer, List<String>> ar : artnrs.entrySet()){
			int artikelnumber = ar.getKey().intValue();
			if(artikelnumber == menuartnr) continue;
			SalesArticle art2book = (SalesArticle) SalesArticleDao.getInstance().readByNumber(appctx, artikelnumber);
			if(art2book == null) return null;
			List<String> value = ar.getValue();
			artikelinmenu += value.size();
			for (String b : value){
				// The fields are count, price, type text and course number. The type text is split
				// on whitespace, so "MECCODE 7" gives type MECCODE and option number 7, and a
				// plain type leaves nr null.
				String infos[] = StringUtils.splitByWholeSeparator(b, "|");
				long count = new Long(infos[0]);
				long addonprice = new Long(infos[1]);
				String typeinfo[] = StringUtils.split(infos[2]);
				String type = typeinfo[0];
				Integer nr = typeinfo.length == 2 ? new Integer(typeinfo[1].trim()) : null;
				int coursenumber = new Integer(infos[3]);
				courses: for(CourseDefinition cd : cdefs){
					if(cd.isActive()){
						// Course number 0, from a line without a course entry, accepts every
						// active course in order.
						if(coursenumber == 0 || cd.getCourseNumber() ==  coursenumber){
							CourseDefinitionEntry[] entries = getCourseDefinitionEntries(appctx, cd);
							//nächsten Artikel
							for(CourseDefinitionEntry e : entries){
								if(type.contains("GROUP")){
									return null;
								}
								else if (type.contains("MECC")){
									if(nr == null){
										if(e.getMecCodeOption() != null && art2book.getMainMecCode().getNumber() == e.getMecCodeOption().getNumber()){
									
										}else continue;}
									else {
										if(e.getMecCodeOption() != null && e.getMecCodeOption().getNumber() == nr){
											
										}else continue;
										if(e.getMecCodeOption() != null)
											System.out.println(e.getMecCodeOption().getNumber()+" mainmec: " +art2book.getMainMecCode().getNumber());
									}
									
								}else{
									if(e.getArticleOption() != null && e.getArticleOption().getNumber() == artikelnumber){
										
									} else continue;
								}
								// The entry's VAT price is replaced by a larger non-zero add-on
								// price. Example: VAT price 300, add-on 500, count 3, menu count 2
								// gives a VAT price of 500 and adds 750 both to sumvat and to
								// sumaddon.
								long vatprice = e.getVatCalcPrice();
								if(addonprice != 0){
									if(vatprice < addonprice) {
										vatprice = addonprice;
										// The share per menu: 3 booked with 2 menus adds 1.5× the
										// price, truncated to whole units.
										sumvat += vatprice*count/countmain;  //wenn am Menu der wert geändert wird ,muss die mehrwersteuer neu berchnet werden
									}else
										sumvat +=  vatprice*count/countmain; //wenn am Menu der wert geändert wird ,muss die mehrwersteuer neu berchnet werden
								}else
									sumvat +=  vatprice*count/countmain; 
								
								sumaddon +=  (addonprice*count/countmain);
								
								
								// Results are keyed by entry id. A later line matching the same
								// entry only adds its count, and the VAT price from the first
								// match is kept.
								if(ret.containsKey(e.getId())){
									CourseEntry4Vat ent = ret.get(e.getId());
									ent.setCount((int) (ent.getCount()+count));
									ret.put(e.getId(), ent);
								}else{
									CourseEntry4Vat ent = new CourseEntry4Vat(menuartnr, art2book.getNumber(), (int)count, 0, vatprice,e);
									ret.put(e.getId(), ent);
								}
								artbooked++;
								// Only the first matching entry of a course is used for a line.
								// Later matching courses are not searched, so one line raises
								// artbooked at most once.
								break courses;	
							}
						}		
					}
				}
			}
		}
		// Every booked line must have matched exactly one entry; otherwise the whole result is
		// null.
		if(artikelinmenu != artbooked){
			System.out.println("Error.. not all Articles are valid in this Course");
			return null; 
		}	
		// The menu total is stored under key 0, with the menu count, both sums and no entry.
		CourseEntry4Vat main = new CourseEntry4Vat(menuartnr, menuartnr, (int)countmain, sumaddon, sumvat,null);
		ret.put(0, main);
		return ret;
	}

	/**
	 * Returns the first active entry of the active course coursenr whose course type equals type;
	 * when onlyacquire is set, the entry must also be an acquire entry. ARTICLE compares article
	 * numbers. MECCODE matches the tender's main mec code number or the tender's list of mec
	 * codes. Other types never match, and null is returned when nothing matches.
	 */
	@Override
	public CourseDefinitionEntry getCourseDefinitionEntry(ApplicationContext appctx, SalesArticle mainartnr, SalesArticle tender,
			 int coursenr , CourseDefinitionEntry.CourseType type,boolean onlyacquire) {
		CourseDefinition[] cd = getCourseDefinitions(appctx, mainartnr);
		for(CourseDefinition c : cd){
			if(c.isActive() && c.getCourseNumber() == coursenr){
				CourseDefinitionEntry[] entries = getCourseDefinitionEntries(appctx, c);
				for (CourseDefinitionEntry e : entries){
					if((!onlyacquire || e.isAcquire()) && type == e.getCourseType() && e.isActive()){
						if(type == CourseDefinitionEntry.CourseType.ARTICLE){
							if(e.getArticleOption().getNumber() == tender.getNumber()) return e;
						}else if(type == CourseDefinitionEntry.CourseType.MECCODE){
							if(tender.getMainMecCode().getNumber() == e.getMecCodeOption().getNumber()) return e;
							if(tender.getMecCodes().contains(e.getMecCodeOption())) return e;
							
								
						}
							
					}
				}
			}
		} 
		return null;
	}	
}
